/*
 * Stand-in for Google Maps v1 (com.google.android.maps): the base activity of screens that hold a
 * MapView.
 */
package com.google.android.maps;

import android.app.Activity;

/**
 * 地図を持つ画面の基底クラス
 */
public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}

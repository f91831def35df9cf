/*
 * Stand-in for Google Maps v1 (com.google.android.maps): a layer drawn over the map that may take
 * taps.
 */
package com.google.android.maps;

import android.graphics.Canvas;

/**
 * 地図のオーバレイ
 */
public abstract class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}

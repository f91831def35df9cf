/*
 * Stand-in for Google Maps v1 (com.google.android.maps): converts between points and the view's
 * pixels.
 */
package com.google.android.maps;

import android.graphics.Point;

/**
 * 座標と画面位置の変換
 */
public interface Projection {
	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);
}

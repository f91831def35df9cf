/*
 * Stand-in for Google Maps v1 (com.google.android.maps), whose map service and renderer can't be
 * had here: a plain map that keeps its centre and zoom, gives its visible spans and a Web Mercator
 * projection (256-pixel tiles) from its size and zoom, draws a plain background and each overlay,
 * and routes a tap to its overlays.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 地図ビュー
 */
public class MapView extends ViewGroup {
	private static final int TILE_SIZE = 256;
	private static final int MIN_ZOOM = 1;
	private static final int MAX_ZOOM = 21;

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private GeoPoint center = new GeoPoint(0, 0);
	private int zoom = MIN_ZOOM;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public MapController getController() {
		return controller;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoom;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	/**
	 * Does nothing; in Maps v1 this shows or hides the built-in zoom controls.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}

	void moveTo(GeoPoint point, int zoomLevel) {
		center = point;
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
		invalidate();
	}

	/** 表示範囲の緯度幅（マイクロ度） */
	public int getLatitudeSpan() {
		Projection p = getProjection();
		return p.fromPixels(0, 0).getLatitudeE6() - p.fromPixels(0, getHeight()).getLatitudeE6();
	}

	/** 表示範囲の経度幅（マイクロ度） */
	public int getLongitudeSpan() {
		return (int) Math.round(getWidth() * 360e6 / worldSize());
	}

	private double worldSize() {
		return (double) TILE_SIZE * (1L << zoom);
	}

	private double toWorldX(GeoPoint p) {
		return (p.getLongitudeE6() / 1e6 + 180) / 360 * worldSize();
	}

	private double toWorldY(GeoPoint p) {
		double lat = Math.toRadians(p.getLatitudeE6() / 1e6);
		return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * worldSize();
	}

	public Projection getProjection() {
		final double cx = toWorldX(center) - getWidth() / 2.0;
		final double cy = toWorldY(center) - getHeight() / 2.0;
		return new Projection() {
			@Override
			public Point toPixels(GeoPoint in, Point out) {
				Point result = out != null ? out : new Point();
				result.set((int) Math.round(toWorldX(in) - cx), (int) Math.round(toWorldY(in) - cy));
				return result;
			}

			@Override
			public GeoPoint fromPixels(int x, int y) {
				double lon = (x + cx) / worldSize() * 360 - 180;
				double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * (y + cy) / worldSize()))));
				return new GeoPoint((int) Math.round(lat * 1e6), (int) Math.round(lon * 1e6));
			}
		};
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Each lift of a finger counts as a tap at its point; the map does not pan or zoom by
		// touch here, unlike Maps v1.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			GeoPoint p = getProjection().fromPixels((int) event.getX(), (int) event.getY());
			for (int i = overlays.size() - 1; i >= 0; i--) {
				if (overlays.get(i).onTap(p, this)) {
					return true;
				}
			}
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(232, 229, 216));
		for (Overlay overlay : overlays) {
			// Overlays get only the non-shadow pass; Maps v1 calls draw with shadow true and then
			// false.
			overlay.draw(canvas, this, false);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}
}

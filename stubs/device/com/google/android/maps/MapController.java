/*
 * Stand-in for Google Maps v1 (com.google.android.maps): moves and zooms its MapView.
 */
package com.google.android.maps;

/**
 * 地図の操作
 */
public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mapView.moveTo(point, mapView.getZoomLevel());
	}

	public int setZoom(int zoomLevel) {
		mapView.moveTo(mapView.getMapCenter(), zoomLevel);
		return mapView.getZoomLevel();
	}

	/** アニメーションなしで中心を移す */
	public void animateTo(GeoPoint point) {
		setCenter(point);
	}
}

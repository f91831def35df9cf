/*
 * Records the map's visible area as north, south, east and west edges in microdegrees. The edges
 * are taken from the centre and span of a MapView. toQueryString then turns them into
 * decimal-degree query parameters.
 */
package jp.co.albelio.android.coupon.bean;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.util.Locale;

/**
 * 地図の表示範囲（マイクロ度）
 */
public class MapRectBean {
	private int north;
	private int south;
	private int east;
	private int west;

	/**
	 * 地図の表示範囲を保持する
	 */
	public void setRect(MapView mapView) {
		GeoPoint center = mapView.getMapCenter();
		int latHalf = mapView.getLatitudeSpan() / 2;
		int lonHalf = mapView.getLongitudeSpan() / 2;
		// For example, a centre latitude of 35,650,000 and a span of 100,000 give north 35,700,000
		// and south 35,600,000. Integer halving of an odd span drops one microdegree.
		north = center.getLatitudeE6() + latHalf;
		south = center.getLatitudeE6() - latHalf;
		east = center.getLongitudeE6() + lonHalf;
		west = center.getLongitudeE6() - lonHalf;
	}

	/**
	 * クーポンAPIの範囲指定クエリ（度）。例: "north=35.7&south=35.6&east=139.8&west=139.7"
	 */
	public String toQueryString() {
		// Locale.ENGLISH keeps '.' as the decimal separator whatever the device locale.
		return String.format(Locale.ENGLISH, "north=%.6f&south=%.6f&east=%.6f&west=%.6f",
				north / 1E6, south / 1E6, east / 1E6, west / 1E6);
	}
}

/*
 * Draws map pins, anchored bottom-centre, for a growing list of GeoPoints. Each pin has no title
 * or snippet.
 */
package jp.co.albelio.android.coupon.overlay;

import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 詳細地図のピン
 */
public class MarkerItemizedOverlay extends ItemizedOverlay<OverlayItem> {

	private final List<GeoPoint> points = new ArrayList<GeoPoint>();

	public MarkerItemizedOverlay(Drawable defaultMarker) {
		super(boundCenterBottom(defaultMarker));
		// populate here builds the empty item set up front, before any pin is added.
		populate();
	}

	/**
	 * ピンを追加する
	 */
	public void addPoint(GeoPoint point) {
		points.add(point);
		// populate re-reads size and createItem, so each added point shows without a further call.
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return new OverlayItem(points.get(i), null, null);
	}

	@Override
	public int size() {
		return points.size();
	}
}

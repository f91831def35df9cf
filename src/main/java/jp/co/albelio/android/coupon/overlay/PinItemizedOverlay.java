/*
 * Draws one pin per shop on the map, using each shop's coordinates, with its name as the title and
 * its id as the snippet. Shops are queued with addShop and made visible by populateOverlay.
 * clearPoint empties the list and repopulates at once.
 */
package jp.co.albelio.android.coupon.overlay;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

import jp.co.albelio.android.coupon.activity.CouponMapActivity;
import jp.co.albelio.android.coupon.dto.CouponInfoDto;

/**
 * 一つのカテゴリの店舗ピン
 * A tap on a pin opens the shop dialog of the map screen that made the overlay.
 */
public class PinItemizedOverlay extends ItemizedOverlay<OverlayItem> {

	/** 地図画面 */
	private final Context context;
	/** 店舗 */
	private final List<CouponInfoDto> shops = new ArrayList<CouponInfoDto>();

	/**
	 * The context must be a CouponMapActivity, because onTap casts it.
	 */
	public PinItemizedOverlay(Drawable defaultMarker, Context context) {
		super(boundCenterBottom(defaultMarker));
		this.context = context;
		populate();
	}

	/**
	 * 店舗を追加する（populateOverlayで反映）
	 */
	public void addShop(CouponInfoDto shop) {
		// Does not call populate, so a batch of additions costs one rebuild through
		// populateOverlay.
		shops.add(shop);
	}

	/**
	 * 店舗をすべて外す
	 */
	public void clearPoint() {
		shops.clear();
		populate();
	}

	/**
	 * 追加した店舗をピンにする
	 */
	public void populateOverlay() {
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		CouponInfoDto shop = shops.get(i);
		// Parses the shop's lat and lon on every item build, so a shop without coordinates throws
		// here.
		return new OverlayItem(new GeoPoint(shop.getLatitude(), shop.getLongitude()), shop.name, shop.id);
	}

	@Override
	public int size() {
		return shops.size();
	}

	@Override
	protected boolean onTap(int index) {
		((CouponMapActivity) context).showShopDialog(shops.get(index).id);
		return true;
	}
}

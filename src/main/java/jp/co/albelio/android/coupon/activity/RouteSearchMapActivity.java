/*
 * Base class for map screens about one coupon's shop. A subclass sets coupon before calling
 * onNaviButtonClick. onNaviButtonClick opens a route from the newest known location to the shop,
 * and setPopupWindow makes a map tap show the shop's name and address. The AppBean reference is
 * taken in onCreate, and cancelListener gives subclass dialogs a button that just cancels them.
 */
package jp.co.albelio.android.coupon.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;

import jp.co.albelio.android.coupon.AppBean;
import jp.co.albelio.android.coupon.R;
import jp.co.albelio.android.coupon.dto.CouponInfoDto;

/**
 * ルート検索のできる地図付き画面（店舗詳細・クーポン詳細）
 */
public abstract class RouteSearchMapActivity extends MapActivity {

	/** 画面のクーポン */
	protected CouponInfoDto coupon;

	/** アプリケーションBean */
	public AppBean appBean;

	/** ダイアログを閉じるリスナ */
	protected final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Shared listener for dialog buttons that only close the dialog.
			dialog.cancel();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appBean = (AppBean) getApplication();
	}

	@Override
	protected boolean isRouteDisplayed() {
		// MapActivity requires this; false declares that no route is drawn on this map.
		return false;
	}

	/**
	 * 地図アプリで現在地（最後に分かった位置があれば）から店舗までのルートを表示する
	 */
	protected void onNaviButtonClick() {
		StringBuilder sb = new StringBuilder("https://maps.google.com/maps?");
		Location last = getLastKnownLocation();
		if (last != null) {
			sb.append("saddr=").append(last.getLatitude()).append(",").append(last.getLongitude()).append("&");
		}
		sb.append("daddr=").append(coupon.lat).append(",").append(coupon.lon);
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(sb.toString())));
	}

	private Location getLastKnownLocation() {
		LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Location newest = null;
		// Looks at enabled providers only and keeps the fix with the latest time; null when none
		// has a fix.
		for (String provider : manager.getProviders(true)) {
			Location location = manager.getLastKnownLocation(provider);
			if (location != null && (newest == null || location.getTime() > newest.getTime())) {
				newest = location;
			}
		}
		return newest;
	}

	/**
	 * 地図のタップで店舗名と住所のポップアップを開く
	 */
	protected void setPopupWindow(CouponInfoDto nCoupon) {
		// The MapView is found by searching the whole window, so subclasses need no special id for
		// it.
		final MapView mapView = findMapView(getWindow().getDecorView());
		View popupView = LayoutInflater.from(this).inflate(R.layout.popup_window, null);
		((TextView) popupView.findViewById(R.id.popupShopName)).setText(nCoupon.name);
		((TextView) popupView.findViewById(R.id.popupAddress)).setText(nCoupon.address);
		final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setOutsideTouchable(true);
		// Replaces any touch listener already on the map. Returning false lets the map still pan
		// and zoom; the popup opens when the finger lifts, unless it is already showing.
		mapView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP && !popupWindow.isShowing()) {
					popupWindow.showAsDropDown(mapView);
				}
				return false;
			}
		});
	}

	/**
	 * Depth-first search in child order that returns the first MapView found, or null when the
	 * tree has none.
	 */
	private MapView findMapView(View view) {
		if (view instanceof MapView) {
			return (MapView) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				MapView found = findMapView(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}

/*
 * Shows the app version from AppBean under the information title, with a bottom navigation that
 * leads to the coupon search or to my coupons. The saved-coupon badge is refreshed in onResume, so
 * it is current whenever the screen comes back.
 */
package jp.co.albelio.android.coupon.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import jp.co.albelio.android.coupon.AppBean;
import jp.co.albelio.android.coupon.R;

/**
 * インフォメーション画面（アプリのバージョン）
 */
public class InformationActivity extends Activity {

	/** App Bean */
	public AppBean appBean;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.information);
		appBean = (AppBean) this.getApplication();

		((TextView) findViewById(R.id.TweetHeaderTitle)).setText(R.string.menu_information);
		((TextView) findViewById(R.id.informationVersion)).setText(getString(R.string.label_version) + " " + appBean.getAppVersion());

		LayoutInflater.from(this).inflate(R.layout.bottom_navigation, (ViewGroup) findViewById(R.id.BottomNvigation));
		findViewById(R.id.MenuButtonInformation).setBackgroundResource(R.drawable.bg_menu_information_on);
		setUpNavigation();
	}

	@Override
	public void onResume() {
		super.onResume();
		TextView vMyCouponCount = (TextView) findViewById(R.id.MenuButtonMyCouponCount);
		// Same badge rule as the other screens: the count is shown only when there is at least one
		// saved coupon.
		if (appBean.myCoupon.size() > 0) {
			vMyCouponCount.setText(String.valueOf(appBean.myCoupon.size()));
			vMyCouponCount.setVisibility(View.VISIBLE);
		} else {
			vMyCouponCount.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * ナビゲーション
	 */
	private void setUpNavigation() {
		// The target is fixed here, once: the class of the last search screen shown (map or list),
		// or the map when none has been shown yet. A change to lastCouponSearchActivity later is
		// not seen by this Intent.
		final Intent iCouponSearch = new Intent(this, appBean.lastCouponSearchActivity == null
				? CouponMapActivity.class : appBean.lastCouponSearchActivity.getClass());
		findViewById(R.id.MenuButtonCouponSearch).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(iCouponSearch);
				finish();
			}
		});

		final Intent iMyCoupon = new Intent(this, MyCouponActivity.class);
		findViewById(R.id.MenuButtonMyCoupon).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(iMyCoupon);
				finish();
			}
		});
	}
}

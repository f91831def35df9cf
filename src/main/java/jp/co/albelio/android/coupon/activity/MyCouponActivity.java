/*
 * Lists the coupons the user has saved, each row showing the shop, the coupon title and an expiry
 * text from CouponUtils. The list is read again from AppBean in every onResume, so coupons deleted
 * or saved on other screens show up on return. A tap opens the coupon view for that coupon id, and
 * the bottom navigation leads back to the last search screen or to the information screen.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import jp.co.albelio.android.coupon.AppBean;
import jp.co.albelio.android.coupon.R;
import jp.co.albelio.android.coupon.dto.CouponInfoDto;
import jp.co.albelio.android.coupon.util.CouponUtils;

/**
 * マイクーポン画面（保存したクーポンの一覧）
 */
public class MyCouponActivity extends Activity implements AdapterView.OnItemClickListener {

	/** App Bean */
	public AppBean appBean;
	/** 保存クーポン */
	private List<CouponInfoDto> savedCoupons;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_coupon);
		appBean = (AppBean) this.getApplication();

		((TextView) findViewById(R.id.TweetHeaderTitle)).setText(R.string.menu_my_coupon);
		LayoutInflater.from(this).inflate(R.layout.bottom_navigation, (ViewGroup) findViewById(R.id.BottomNvigation));
		findViewById(R.id.MenuButtonMyCoupon).setBackgroundResource(R.drawable.bg_menu_my_coupon_on);
		setUpNavigation();
	}

	/**
	 * 一覧は表示のたびに読み直す（削除や取得を反映する）
	 */
	@Override
	public void onResume() {
		super.onResume();
		// savedCoupons is the list the adapter shows, so onItemClick can map a position to its
		// coupon id.
		savedCoupons = appBean.getSavedCoupons();
		ListView listView = (ListView) findViewById(R.id.MyCouponListView);
		listView.setAdapter(new ArrayAdapter<CouponInfoDto>(this, R.layout.coupon_list_item, savedCoupons) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.coupon_list_item, parent, false);
				CouponInfoDto coupon = getItem(position);
				((TextView) row.findViewById(R.id.couponListRowShopName)).setText(coupon.name);
				((TextView) row.findViewById(R.id.couponListRowCoupon)).setText(coupon.couponTitle);
				((TextView) row.findViewById(R.id.couponListRowInfo)).setText(CouponUtils.getCouponExpireString(MyCouponActivity.this, coupon).value);
				return row;
			}
		});
		listView.setOnItemClickListener(this);

		TextView vMyCouponCount = (TextView) findViewById(R.id.MenuButtonMyCouponCount);
		// The badge counts appBean.myCoupon, which is read separately from the getSavedCoupons
		// list shown above.
		if (appBean.myCoupon.size() > 0) {
			vMyCouponCount.setText(String.valueOf(appBean.myCoupon.size()));
			vMyCouponCount.setVisibility(View.VISIBLE);
		} else {
			vMyCouponCount.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, CouponViewActivity.class);
		intent.putExtra(CouponViewActivity.BUNDLE_KEY_COUPON_ID, savedCoupons.get(position).couponId);
		// The list is not finished, so Back returns here and onResume reloads the list.
		startActivity(intent);
	}

	/**
	 * ナビゲーション
	 */
	private void setUpNavigation() {
		// Built once in onCreate: the class of the last search screen shown, or the map when there
		// is none.
		final Intent iCouponSearch = new Intent(this, appBean.lastCouponSearchActivity == null
				? CouponMapActivity.class : appBean.lastCouponSearchActivity.getClass());
		findViewById(R.id.MenuButtonCouponSearch).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(iCouponSearch);
				finish();
			}
		});

		final Intent iInformation = new Intent(this, InformationActivity.class);
		findViewById(R.id.MenuButtonInformation).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(iInformation);
				finish();
			}
		});
	}
}

/*
 * Lists search results as coupon rows. The search uses the "freeword" extra if present, and
 * otherwise the query string AppBean builds. A "coupon_id" extra skips the list and goes straight
 * to the shop detail. onCreate starts CouponListDownloadTask, and applyResults stores the results
 * in AppBean and shows them; taps read the coupon back from AppBean by position. setUpNavigation
 * wires the header and bottom menus, and a freeword search restarts this same activity with the
 * new extra.
 */
package jp.co.albelio.android.coupon.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;

import java.util.List;

import jp.co.albelio.android.coupon.AppBean;
import jp.co.albelio.android.coupon.R;
import jp.co.albelio.android.coupon.config.ApplicationConfig;
import jp.co.albelio.android.coupon.dto.CouponInfoDto;
import jp.co.albelio.android.coupon.task.CouponListDownloadTask;

/**
 * クーポン検索（リスト）画面です。
 * It lists the coupons of the map's rectangle and categories, or of the "freeword" extra.
 */
public class CouponListActivity extends Activity implements CouponSearchActivity, AdapterView.OnItemClickListener {

	/** アプリケーションBean */
	public AppBean appBean;
	/** クーポン検索ダウンロードタスク */
	public CouponListDownloadTask downloadTask;
	/** 入力メソッドマネージャ */
	private InputMethodManager imManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.coupon_list);
		appBean = (AppBean) this.getApplication();
		imManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		LayoutInflater inflater = LayoutInflater.from(this);
		// Both navigation layouts are inflated into their containers before setUpNavigation, which
		// looks up their buttons by id.
		inflater.inflate(R.layout.head_navigation, (ViewGroup) findViewById(R.id.HeadNavigation));
		inflater.inflate(R.layout.bottom_navigation, (ViewGroup) findViewById(R.id.BottomNvigation));
		findViewById(R.id.MenuButtonCouponSearch).setBackgroundResource(R.drawable.bg_menu_coupon_search_on);
		setUpNavigation();
		// The sub-menu and the freeword field start hidden; the sub-menu button and the freeword
		// button open them.
		findViewById(R.id.headNavigationSubMenu).setVisibility(View.GONE);
		findViewById(R.id.headNavigationFreewordConteiner).setVisibility(View.GONE);

		// A coupon_id extra goes on to the shop detail, which downloads that coupon.
		Bundle extras = getIntent().getExtras();
		// An empty coupon_id counts as absent. return stops onCreate here, so no list download is
		// started for a screen that is finishing.
		if (extras != null && extras.getString("coupon_id") != null && !extras.getString("coupon_id").isEmpty()) {
			Intent intent = new Intent(this, ShopDetailActivity.class);
			intent.putExtra("coupon_id", extras.getString("coupon_id"));
			startActivity(intent);
			finish();
			return;
		}

		String freeword = extras != null ? extras.getString("freeword") : null;
		String url;
		// Uri.Builder percent-encodes the word, so "ramen shop" becomes freeword=ramen%20shop; an
		// empty word is still sent, because only null falls through to the AppBean query.
		if (freeword != null) {
			url = Uri.parse(ApplicationConfig.getCouponApiUrl()).buildUpon()
					.appendQueryParameter("freeword", freeword).build().toString();
		} else {
			url = ApplicationConfig.getCouponApiUrl() + "?" + appBean.getCouponQueryString();
		}
		downloadTask = new CouponListDownloadTask(this);
		downloadTask.execute(url);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Recorded so the information and my-coupon screens' search button returns to the list
		// rather than the map.
		appBean.lastCouponSearchActivity = this;
		TextView vMyCouponCount = (TextView) findViewById(R.id.MenuButtonMyCouponCount);
		// The badge shows the number of saved coupons and is hidden, but keeps its space, when
		// there are none.
		if (appBean.myCoupon.size() > 0) {
			vMyCouponCount.setText(String.valueOf(appBean.myCoupon.size()));
			vMyCouponCount.setVisibility(View.VISIBLE);
		} else {
			vMyCouponCount.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onPause() {
		// Same guard as in onCreate's task: only a task still pending or running is cancelled, and
		// its dialog is dismissed.
		if (downloadTask != null &&
				(downloadTask.getStatus() == AsyncTask.Status.RUNNING || downloadTask.getStatus() == AsyncTask.Status.PENDING)) {
			downloadTask.cancel(true);
			downloadTask.dialog.dismiss();
		}
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// カテゴリ一覧から戻ったので再検索
		if (requestCode == 1 && resultCode == RESULT_OK) {
			downloadTask = new CouponListDownloadTask(this);
			downloadTask.execute(ApplicationConfig.getCouponApiUrl() + "?" + appBean.getCouponQueryString());
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * クーポン検索結果を一覧に設定します。各行は店舗名、カテゴリ、クーポン。
	 */
	public void applyResults(List<CouponInfoDto> results) {
		// Stored first because onItemClick reads the coupon from AppBean's list by position, which
		// therefore has to be the list this adapter shows.
		appBean.setCouponList(results);
		ListView listView = (ListView) findViewById(R.id.CouponListView);
		listView.setAdapter(new ArrayAdapter<CouponInfoDto>(this, R.layout.coupon_list_item, results) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Recycled rows are reused and only their three texts are overwritten.
				View row = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.coupon_list_item, parent, false);
				CouponInfoDto coupon = getItem(position);
				((TextView) row.findViewById(R.id.couponListRowShopName)).setText(coupon.name);
				((TextView) row.findViewById(R.id.couponListRowInfo)).setText(coupon.categoryName);
				((TextView) row.findViewById(R.id.couponListRowCoupon)).setText(coupon.couponTitle);
				return row;
			}
		});
		listView.setOnItemClickListener(this);
	}

	/**
	 * 行のタップ：地図の店舗ダイアログの「詳細」と同じ
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The tapped position is also stored as the selected shop index.
		appBean.selectedShopIndex = position;
		CouponInfoDto coupon = appBean.getCouponList().get(position);
		// "1".equals also handles a null flag. A pamphlet coupon opens externalLinkUrl1 in a
		// viewer and leaves this list open; any other coupon opens the shop detail and finishes
		// the list.
		if ("1".equals(coupon.couponPamphlet)) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(coupon.externalLinkUrl1)));
		} else {
			appBean.shopDetailLogReqested = false;
			startActivity(new Intent(this, ShopDetailActivity.class));
			finish();
		}
	}

	/**
	 * ナビゲーションを設定します。各ボタンは地図画面と同じ動作、リストボタンは無効。
	 */
	private void setUpNavigation() {
		final Button bCouponList = (Button) findViewById(R.id.MenuButtonCouponList);
		// The list button is disabled and shown as on, since this screen is the list.
		bCouponList.setEnabled(false);
		bCouponList.setBackgroundResource(R.drawable.bg_header_button_m_on);

		final Intent iCouponMap = new Intent(this, CouponMapActivity.class);
		findViewById(R.id.MenuButtonCouponMap).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(iCouponMap);
				finish();
			}
		});

		// 現在地：地図をそこに移して開く
		findViewById(R.id.MenuButtonCurrentLocation).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				// Empty Criteria with enabledOnly true picks any enabled provider; when none is
				// enabled, the GPS provider's name is tried anyway.
				String provider = manager.getBestProvider(new Criteria(), true);
				Location location = manager.getLastKnownLocation(provider == null ? LocationManager.GPS_PROVIDER : provider);
				if (location != null) {
					// Unlike the area screen, the degrees are truncated, not rounded, for example
					// 35.6812369 gives 35681236.
					appBean.setMapSettings(new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6)));
					startActivity(iCouponMap);
					finish();
				} else {
					Toast.makeText(CouponListActivity.this, R.string.msg_get_global_position_faild, Toast.LENGTH_LONG).show();
				}
			}
		});

		final Intent iCategoryList = new Intent(this, CategoryListActivity.class);
		findViewById(R.id.MenuButtonCategoryList).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses request code 1 so onActivityResult can rerun the search when the category
				// screen returns RESULT_OK.
				startActivityForResult(iCategoryList, 1);
			}
		});

		final Intent iAreaList = new Intent(this, AreaListActivity.class);
		findViewById(R.id.MenuButtonAreaList).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(iAreaList);
				finish();
			}
		});

		final View vSubMenu = findViewById(R.id.headNavigationSubMenu);
		final View vSubButtons = findViewById(R.id.headNavigationSubButtons);
		final View vFreewordContainer = findViewById(R.id.headNavigationFreewordConteiner);
		findViewById(R.id.MenuButtonFreeWord).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles between the freeword field and the sub-menu buttons; exactly one of the
				// two is visible after each tap.
				boolean showFreeword = vFreewordContainer.getVisibility() == View.GONE;
				vFreewordContainer.setVisibility(showFreeword ? View.VISIBLE : View.GONE);
				vSubButtons.setVisibility(showFreeword ? View.GONE : View.VISIBLE);
			}
		});
		findViewById(R.id.MenuButtonSubMenu).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (vSubMenu.getVisibility() == View.GONE) {
					vSubMenu.setVisibility(View.VISIBLE);
				} else {
					// Closing the sub-menu also resets it to the buttons view and hides the
					// keyboard, so it opens in that state next time.
					vSubMenu.setVisibility(View.GONE);
					vFreewordContainer.setVisibility(View.GONE);
					vSubButtons.setVisibility(View.VISIBLE);
					imManager.hideSoftInputFromWindow(vSubMenu.getWindowToken(), 0);
				}
			}
		});

		final EditText eFreeword = (EditText) findViewById(R.id.headNavigationFreeword);
		eFreeword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// actionId is not checked, so any editor action, including Enter, starts the
				// search. It reopens this activity with the text as the "freeword" extra and
				// finishes the current one, so onCreate runs the new search.
				imManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				Intent iFreeword = new Intent(CouponListActivity.this, CouponListActivity.class);
				iFreeword.putExtra("freeword", eFreeword.getText().toString());
				startActivity(iFreeword);
				finish();
				return true;
			}
		});
		findViewById(R.id.headNavigationFreewordCancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Collapses the whole sub-menu, not just the freeword field.
				vSubMenu.setVisibility(View.GONE);
				vFreewordContainer.setVisibility(View.GONE);
				vSubButtons.setVisibility(View.VISIBLE);
				imManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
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

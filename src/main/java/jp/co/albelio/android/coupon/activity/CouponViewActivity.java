/*
 * Shows the detail screen for one coupon that is looked up in the shared AppBean by the ID passed
 * in the intent extras. onCreate fixes the header and footer once. Every onResume rebuilds the
 * text rows, the buttons, the map pin and the coupon counter, or shows a toast and closes if no
 * coupon was found. While the coupon is running, a Timer recomputes the remaining-time text each
 * second on its own thread and posts it to the UI thread through mHandler; onStop cancels it. The
 * phone links log the call with CouponCallTask before opening the dialer. Other buttons delete the
 * coupon after a confirmation, switch screens, or hand the shop location to a navigation app.
 */
package jp.co.albelio.android.coupon.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.albelio.android.coupon.AppBean;
import jp.co.albelio.android.coupon.R;
import jp.co.albelio.android.coupon.dto.CouponExpireDto;
import jp.co.albelio.android.coupon.dto.CouponInfoDto;
import jp.co.albelio.android.coupon.overlay.MarkerItemizedOverlay;
import jp.co.albelio.android.coupon.service.ImageService;
import jp.co.albelio.android.coupon.task.CouponCallTask;
import jp.co.albelio.android.coupon.util.CouponUtils;
import jp.co.albelio.android.coupon.util.StringUtils;
import jp.co.albelio.android.coupon.view.MutableLinkMovementMethod;

/**
 * クーポン詳細画面
 */
public class CouponViewActivity extends RouteSearchMapActivity {

	/** クーポンID */
	public final static String BUNDLE_KEY_COUPON_ID = "BUNDLE_KEY_COUPON_ID";

	/** 保存済みから戻るか */
	public final static String OPEN_REFERED_SAVE = "OPEN_REFERED_SAVE";

	/** クーポン有効期限更新Timer */
	private Timer expireTimer = null;
	/** ハンドラ */
	private final Handler mHandler = new Handler();
	/** App bean */
	AppBean appBean;
	/** 中画像 */
	private ImageView vMiddleImage;
	/** プログレスバー */
	private ProgressBar progressBar;
	/** 保存済みから戻るか */
	private boolean openReferedSave=false;

	/**
	 * 画面初期化
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.coupon_view);

		// application bean初期化
		appBean = (AppBean) this.getApplication();

		// Without extras the coupon is not looked up here, and onResume then handles a null
		// coupon.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// getBoolean gives false when the key is absent, so the delete button stays visible.
			openReferedSave = extras.getBoolean(OPEN_REFERED_SAVE);

			String couponId = extras.getString(BUNDLE_KEY_COUPON_ID);
			coupon = appBean.getCouponByCouponId(couponId);
		}

		// Runs only once, while everything in onResume is redone on each return to the screen.
		setUpLayout();

	}

	@Override
	public void onResume() {
		super.onResume();
		// A missing coupon shows a toast and finishes the screen, so nothing below runs with a
		// null coupon.
		if (coupon == null) {
			Toast.makeText(this, getString(R.string.msg_coupon_load_faild),
					Toast.LENGTH_LONG).show();
			this.finish();
		} else {
			// ナビゲーション
			setUpNavigation();
			// 画面内容
			setContent();

			// マップ
			setUpMapView();
			// カウンタ
			resetCouponCounter();
			// ポップアップ
			setPopupWindow(coupon);
		}
	}

	/**
	 * 画面内容を設定
	 */
	public void setContent() {
		// クーポン番号
		String sCouponCode = getResources().getString(
				R.string.label_coupon_code)
				+ coupon.couponCode;
		// クーポン画像
		vMiddleImage = (ImageView) findViewById(R.id.couponViewPhoto);
		// クーポン画像プログレス
		progressBar = (ProgressBar) findViewById(R.id.couponViewProgress);
		// クーポン番号
		TextView vCouponCode = (TextView) findViewById(R.id.couponViewCouponCode);
		vCouponCode.setText(sCouponCode);
		// 名称
		TextView vName = (TextView) findViewById(R.id.couponViewName);
		TextView vName2 = (TextView) findViewById(R.id.couponViewName2);
		applyTextView(vName, coupon.name);
		applyTextView(vName2, coupon.name2);

		// クーポン説明
		TextView vCouponContent = (TextView) findViewById(R.id.couponViewCouponContent);
		TextView vCouponContent2 = (TextView) findViewById(R.id.couponViewCouponContent2);
		applyTextView(vCouponContent, coupon.couponContent);
		applyTextView(vCouponContent2, coupon.couponContent2);

		// 営業時間
		if (StringUtils.isEmpty(coupon.businessHours)) {
			findViewById(R.id.couponViewBusinessHourRow).setVisibility(
					View.GONE);
		} else {
			TextView vBusinessHour = (TextView) findViewById(R.id.couponViewBusinessHour);
			vBusinessHour.setText(coupon.businessHours);
		}
		// アクセス
		if (StringUtils.isEmpty(coupon.access)) {
			findViewById(R.id.couponViewAccessRow).setVisibility(View.GONE);
		} else {
			TextView vAccess = (TextView) findViewById(R.id.couponViewAccess);
			vAccess.setText(coupon.access);
		}
		// アドレス
		if (StringUtils.isEmpty(coupon.address)) {
			findViewById(R.id.couponViewAddressRow).setVisibility(View.GONE);
		} else {
			TextView vAccess = (TextView) findViewById(R.id.couponViewAddress);
			vAccess.setText(coupon.address);
		}

		// 期限切れメッセージ
		final TextView vExpired = (TextView) findViewById(R.id.couponViewExpiredMsg);
		// 残り時間
		final TextView vExpireDate = (TextView) findViewById(R.id.couponViewExpire);
		// "残り時間"ラベル
		final TextView vExpireLabel = (TextView) findViewById(R.id.couponViewLabelExpire);
		final View vExpireBlock = findViewById(R.id.couponViewExpireRow);

		// For download type "0" the expiry row is hidden. The else branch below still fills that
		// row and refreshes it, but nothing makes it visible again.
		if ("0".equals(coupon.couponDLType)) {
			vExpireBlock.setVisibility(View.GONE);
		}

		// The checks run in this order: expired, then not started yet, then remaining time. An
		// expired coupon never shows its start date.
		if (CouponUtils.isExpired(coupon)) {
			// 期限切れ
			vExpired.setVisibility(View.VISIBLE);
			vExpireBlock.setVisibility(View.GONE);
		} else if (CouponUtils.isNotStated(coupon)) {
			// まだ利用開始日となっていない
			TextView vCouponStart = (TextView) findViewById(R.id.couponViewCouponStart);
			vCouponStart.setText(CouponUtils.getCouponStartString(this, coupon,
					true));
			vCouponStart.setVisibility(View.VISIBLE);
			vExpireBlock.setVisibility(View.GONE);
		} else {
			// 残り時間を設定
			final CouponExpireDto expire = CouponUtils.getCouponExpireString(
					this, coupon);
			vExpireDate.setText(expire.value);
			vExpireLabel.setText(expire.label);
			// 残り時間更新のためのタイマーを設定
			// A resume without a stop comes here again, so the previous timer is cancelled first.
			if (expireTimer != null) {
				expireTimer.cancel();
			}
			expireTimer = new Timer();
			// The first tick comes after 1000 ms and then every 1000 ms. TimerTask runs on the
			// timer's own thread, so the view updates are posted through mHandler, which was
			// created with the activity on the main thread.
			expireTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					final CouponExpireDto cExpire = CouponUtils
							.getCouponExpireString(CouponViewActivity.this,
									coupon);
					mHandler.post(new Runnable() {
						public void run() {
							vExpireDate.setText(cExpire.value);
							vExpireLabel.setText(cExpire.label);

						}
					});

				}
			}, 1000, 1000);
		}

		// 電話
		final TextView vPhoneHead = (TextView) findViewById(R.id.couponViewPhoneHead);
		if (StringUtils.isEmpty(coupon.tel)) {
			View vPhoneRow = findViewById(R.id.couponViewPhoneRow);
			vPhoneRow.setVisibility(View.GONE);
			vPhoneHead.setVisibility(View.GONE);

		} else {
			final TextView vPhone = (TextView) findViewById(R.id.couponViewPhone);
			final Button bPhone = (Button) findViewById(R.id.couponViewLinkPhone);
			vPhone.setText(coupon.tel);
			vPhoneHead.setText(coupon.tel);

			// ACTION_DIAL with a "tel:" URI opens the dialer with the number filled in but does
			// not place the call.
			String phoneNum = "tel:" + coupon.tel;
			final Uri uPhnoe = Uri.parse(phoneNum);
			final Intent intent = new Intent(Intent.ACTION_DIAL, uPhnoe);

			// The same movement method serves both phone text views, so a link tap on either one
			// logs the call and opens the dialer, just as the button does.
			final MutableLinkMovementMethod mutableLinkMovementMethod = new MutableLinkMovementMethod();
			mutableLinkMovementMethod
					.setOnUrlClickListener(new MutableLinkMovementMethod.OnUrlClickListener() {

						public void onUrlClick(TextView widget, Uri uri) {
							startCouponCallTask();
							startActivity(intent);
						}
					});
			vPhoneHead.setMovementMethod(mutableLinkMovementMethod);
			vPhone.setMovementMethod(mutableLinkMovementMethod);
			bPhone.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					startCouponCallTask();
					startActivity(intent);
				}
			});

		}
		// Fax
		if (StringUtils.isEmpty(coupon.fax)) {
			findViewById(R.id.couponViewFaxRow).setVisibility(View.GONE);
		} else {
			TextView vFax = (TextView) findViewById(R.id.couponViewFax);
			vFax.setText(coupon.fax);
		}
		// 定休日
		if (StringUtils.isEmpty(coupon.holiday)) {
			findViewById(R.id.couponViewHolidayRow).setVisibility(View.GONE);
		} else {
			TextView vHoliday = (TextView) findViewById(R.id.couponViewHoliday);
			vHoliday.setText(coupon.holiday);
		}
		// レート
		if (StringUtils.isEmpty(coupon.rate)) {
			findViewById(R.id.couponViewRateRow).setVisibility(View.GONE);
		} else {
			TextView vRate = (TextView) findViewById(R.id.couponViewRate);
			vRate.setText(coupon.rate);
		}
		// WEB
		if (StringUtils.isEmpty(coupon.web)) {
			findViewById(R.id.couponViewWebRow).setVisibility(View.GONE);
		} else {
			TextView vWeb = (TextView) findViewById(R.id.couponViewWeb);
			Button bWeb = (Button) findViewById(R.id.couponViewLinkWeb);
			vWeb.setText(coupon.web);

			// The web address is parsed as stored. A value with no scheme yields a URI that the
			// ACTION_VIEW intent may fail to resolve.
			Uri uWeb = Uri.parse(coupon.web);
			final Intent intent = new Intent(Intent.ACTION_VIEW, uWeb);
			bWeb.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					startActivity(intent);
				}
			});

		}
		// コメント
		if (StringUtils.isEmpty(coupon.comment)) {
			findViewById(R.id.couponViewCommentRow).setVisibility(View.GONE);
		} else {
			TextView vComment = (TextView) findViewById(R.id.couponViewComment);
			vComment.setText(coupon.comment);
		}
		// 求人情報
		if (StringUtils.isEmpty(coupon.jobOffer)) {
			findViewById(R.id.couponViewJobOfferRow).setVisibility(View.GONE);
		} else {
			TextView vComment = (TextView) findViewById(R.id.couponViewJobOffer);
			vComment.setText(coupon.jobOffer);
		}

		// 割引情報
		TextView vCouponDiscount = (TextView) findViewById(R.id.couponViewCouponDiscount);

		TextView vCouponTitle = (TextView) findViewById(R.id.couponViewCouponTitle);
		TextView vCouponTitle2 = (TextView) findViewById(R.id.couponViewCouponTitle2);

		// couponDisplayType picks what is shown. For example, "1" shows couponDiscountAmount plus
		// the amount suffix, and "2" shows the percent plus its suffix. Other numbers match no
		// case and show nothing, and a non-numeric value throws NumberFormatException.
		switch (Integer.parseInt(coupon.couponDisplayType)) {
		case 0:
			applyTextView(vCouponTitle, coupon.couponTitle);
			applyTextView(vCouponTitle2, coupon.couponTitle2);
			break;
		case 1:
			vCouponDiscount.setText(coupon.couponDiscountAmount
					+ getResources().getString(
							R.string.coupon_discount_amount_safix));
			vCouponDiscount.setVisibility(View.VISIBLE);
			break;
		case 2:
			vCouponDiscount.setText(coupon.couponDiscountPercent
					+ getResources().getString(
							R.string.coupon_discount_percent_safix));
			vCouponDiscount.setVisibility(View.VISIBLE);
			break;
		}

		// クーポン画像

		Bitmap middleImage = ImageService.getMiddleImageFile(this, coupon);
		// When no image comes back, applyImage is not called, so the progress bar keeps its layout
		// state.
		if (middleImage != null) {
			applyImage(middleImage);
		}

		// A coupon opened from the saved list cannot be deleted from here.
		if (openReferedSave) {
			((Button) findViewById(R.id.couponViewButtonDelete))
					.setVisibility(View.GONE);
		}

	}

	/**
	 * 電話ボタン
	 */
	private void startCouponCallTask() {

		String deviceId = appBean.getDeviceID();
		CouponCallTask couponCallTask = new CouponCallTask();

		// The device ID, the two coupon IDs and the phone number go to the task as positional
		// parameters in this order.
		couponCallTask.execute(deviceId, coupon.id, coupon.couponId,
				coupon.tel);
	}

	/**
	 * ナビゲーション
	 */
	private void setUpNavigation() {
		// クーポン検索
		Button bCouponSearch = (Button) findViewById(R.id.MenuButtonCouponSearch);
		Class c = null;
		// The search button reopens the class of the last search screen stored in AppBean, or the
		// map search if none is stored. It starts a new instance of that class.
		if (appBean.lastCouponSearchActivity == null) {
			c = CouponMapActivity.class;
		} else {
			c = appBean.lastCouponSearchActivity.getClass();
		}
		final Intent iCouponSearch = new Intent(this, c);
		bCouponSearch.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				startActivity(iCouponSearch);
				// Each menu button finishes this screen after starting the next one, so the detail
				// screen does not stay on the back stack.
				finish();
			}
		});

		// マイクーポン
		Button bMyCoupon = (Button) findViewById(R.id.MenuButtonMyCoupon);
		final Intent iMyCoupon = new Intent(this, MyCouponActivity.class);
		bMyCoupon.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				startActivity(iMyCoupon);
				finish();
			}
		});

		// インフォメーション

		Button binformation = (Button) findViewById(R.id.MenuButtonInformation);
		final Intent iInformation = new Intent(this, InformationActivity.class);
		binformation.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				startActivity(iInformation);
				finish();
			}
		});

		// 削除
		Button bDeleteCoupon = (Button) findViewById(R.id.couponViewButtonDelete);
		bDeleteCoupon.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {

				AlertDialog.Builder builder = new AlertDialog.Builder(CouponViewActivity.this);
				builder.setMessage(
						getResources().getString(R.string.cfm_delete_coupon))
						.setTitle(getString(R.string.label_confirm))
						.setNegativeButton(getString(R.string.label_no),
								new DialogInterface.OnClickListener() {
									// The negative button does nothing more, and the dialog closes
									// by default.
									public void onClick(DialogInterface dialog,
											int id) {
									}
								})
						.setPositiveButton(getString(R.string.label_yes),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
										// Deletion runs only after the user confirms.
										deleteCoupon(coupon);
									}
								}).show();

			}
		});

		// ナビ開始
		Button bNavi = (Button) findViewById(R.id.shopDetailNaviButton);

		bNavi.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(CouponViewActivity.this);
				builder.setMessage(R.string.msg_open_navigation)
						.setPositiveButton(getString(R.string.label_yes),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										onNaviButtonClick();
									}
								})
						.setNegativeButton((getString(R.string.label_no)),
								cancelListener);

				// 表示
				builder.show();
			}
		});

		// Navicon
		Button lButtonNaviCon = (Button) findViewById(R.id.shopDetailNaviConButton);

		lButtonNaviCon.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {
				Uri uri = null;
				// If the navigation app is installed, a setPOI URI is built with the coordinates,
				// the shop name, the phone digits and a callback URI. Otherwise the app's store
				// page is opened.
				if (isNaviconInstalled()) {
					// The last eight characters are cut from each coordinate string. A string
					// shorter than eight characters makes substring throw.
					String latStr = coupon.lat.substring(0, coupon.lat.length() - 8);
					String lngStr = coupon.lon.substring(0, coupon.lon.length() - 8);
					
					// The tel value has every non-digit removed, so "03-1234-5678" becomes
					// "0312345678".
					uri = Uri.parse("navicon://navicon.denso.co.jp/setPOI")
							.buildUpon()
							.appendQueryParameter("ver", "1.4")
							.appendQueryParameter("ll", latStr + "," + lngStr)
							.appendQueryParameter("appName", "YOUR_NAVICON_APP_NAME")
							.appendQueryParameter("title", coupon.name)
							.appendQueryParameter("tel",
									coupon.tel.replaceAll("[^0-9]", ""))
							.appendQueryParameter("callURL",
									"hiscoupon://coupon_map").build();

				} else {
					uri = Uri
							.parse("https://play.google.com/store/apps/details?id=jp.co.denso.navicon.view");
				}

				Intent intent = new Intent(Intent.ACTION_VIEW, uri);

				// If no activity handles the URI, the same intent is retried through a chooser.
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					startActivity(Intent.createChooser(intent, null));
				}
			}
		});

	}


	/**
	 * マイクーポンから削除
	 * 
	 * @param coupon
	 */
	private void deleteCoupon(CouponInfoDto coupon) {
		// On success the user gets a toast and is sent to My Coupon, and this screen closes. On
		// failure only a toast is shown and the screen stays open.
		if (appBean.deleteCoupon(coupon, true)) {
			Toast.makeText(
					this,
					getResources().getString(
							R.string.msg_coupon_deleted),
					Toast.LENGTH_LONG).show();
			// マイクーポンに戻る
			Intent intent = new Intent(this, MyCouponActivity.class);
			startActivity(intent);
			this.finish();
		} else {
			// 開放されなかった
			Toast.makeText(
					this,
					getResources().getString(
							R.string.msg_coupon_release_faild),
					Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * 画面レイアウトを設定
	 */
	private void setUpLayout() {
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// ヘッダータイトル
		((TextView) findViewById(R.id.TweetHeaderTitle))
				.setText(R.string.label_coupon);
		// フッター
		inflater.inflate(R.layout.bottom_navigation, (ViewGroup) findViewById(R.id.BottomNvigation));
		// マイクーポン背景をアクティブに
		findViewById(R.id.MenuButtonMyCoupon).setBackgroundResource(
				R.drawable.bg_menu_my_coupon_on);

	}

	/**
	 * マイクーポンカウンタを設定
	 * 
	 */
	public void resetCouponCounter() {
		TextView vMyCouponCount = (TextView) findViewById(R.id.MenuButtonMyCouponCount);

		// The count is hidden when it is zero. INVISIBLE keeps the space it takes up in the
		// layout.
		if (appBean.myCoupon.size() > 0) {
			vMyCouponCount.setText(String.valueOf(appBean.myCoupon.size()));
			vMyCouponCount.setVisibility(View.VISIBLE);
		} else {
			vMyCouponCount.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 設定マップを初期化
	 */
	private void setUpMapView() {
		MapView mapView = (MapView) findViewById(R.id.couponViewMap);
		MapController mapController = mapView.getController();
		// The map is centred on the coupon's location at zoom level 17. The same point is used for
		// the pin below.
		GeoPoint point = new GeoPoint(coupon.getLatitude(),
				coupon.getLongitude());
		mapController.setCenter(point);
		mapController.setZoom(17);
		mapView.invalidate();

		// categoryId must be numeric. It selects the pin image through CouponUtils.getPinResouce.
		int iCategoryId = Integer.parseInt(coupon.categoryId);
		int pinResouce = CouponUtils.getPinResouce(iCategoryId);

		// View画像を読み込み
		Drawable pin = this.getResources().getDrawable(pinResouce);
		MarkerItemizedOverlay pinItemizedOverlay = new MarkerItemizedOverlay(
				pin);
		pinItemizedOverlay.addPoint(point);
		// Each resume comes here, so the previous pin is replaced, not added to.
		mapView.getOverlays().clear();
		mapView.getOverlays().add(pinItemizedOverlay);

	}

	/**
	 * クーポン画像を表示
	 * 
	 * @param middleImage
	 */
	public void applyImage(Bitmap middleImage) {
		// A null bitmap only hides the progress bar and leaves the image view as it is.
		if (middleImage != null) {
			vMiddleImage.setImageBitmap(middleImage);
			progressBar.setVisibility(View.GONE);
			vMiddleImage.setVisibility(View.VISIBLE);
		} else {
			progressBar.setVisibility(View.GONE);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stops the per-second updates while the screen is not visible. The next onResume reaches
		// setContent and schedules a new timer.
		if (expireTimer != null) {
			expireTimer.cancel();
		}
	}

	private void applyTextView(TextView view, String text) {
		// Empty text hides the view entirely (GONE), so the layout closes up around it.
		if (StringUtils.isNotEmpty(text)) {
			view.setText(text);
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.GONE);
		}

	}

	/**
	 * Naviconインストール確認
	 */
	private boolean isNaviconInstalled() {
		PackageInfo pi = null;
		boolean install = false;
		// getPackageInfo throws NameNotFoundException when the package is absent, so the method
		// returns false in that case.
		try {
			pi = getPackageManager().getPackageInfo(
					"jp.co.denso.navicon.view", PackageManager.GET_META_DATA);
			if (pi != null) {
				install = true;
			}
		} catch (PackageManager.NameNotFoundException e1) {
		}
		return install;
	}

	@Override
	protected boolean isRouteDisplayed() {
		// MapActivity subclasses must report whether route information is shown, and this screen
		// shows only a pin.
		return false;
	}
}

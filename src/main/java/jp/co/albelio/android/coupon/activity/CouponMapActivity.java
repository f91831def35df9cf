/*
 * Shows coupon search results as category-colored pins on a map and lets the user open a shop
 * summary dialog, jump to other screens or run a freeword search. onCreate restores or computes
 * the map center and zoom kept in AppBean, builds the header navigation and one overlay per
 * category, and redraws any coupon list AppBean already holds. Pans and zooms call
 * executeCouponSearch(MapView), which starts a CouponMapDownloadTask; the task is given this
 * activity and applyResults places the returned list into the overlays. A tapped shop's list index
 * is kept in AppBean and read when the dialog is filled. The shopDialogActive flag and the task's
 * status keep searches from starting while the dialog is open or another download is pending or
 * running.
 */
package jp.co.albelio.android.coupon.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

import java.util.List;

import jp.co.albelio.android.coupon.AppBean;
import jp.co.albelio.android.coupon.R;
import jp.co.albelio.android.coupon.config.ApplicationConfig;
import jp.co.albelio.android.coupon.dto.CouponExpireDto;
import jp.co.albelio.android.coupon.dto.CouponInfoDto;
import jp.co.albelio.android.coupon.overlay.PinItemizedOverlay;
import jp.co.albelio.android.coupon.service.ImageService;
import jp.co.albelio.android.coupon.task.CouponMapDownloadTask;
import jp.co.albelio.android.coupon.task.DialogImageDwonloadTask;
import jp.co.albelio.android.coupon.util.CouponUtils;
import jp.co.albelio.android.coupon.util.StringUtils;
import jp.co.albelio.android.coupon.view.EnhancedMapView;

/**
 * クーポン検索（地図）画面です。
 *
 */
public class CouponMapActivity extends MapActivity implements CouponSearchActivity, LocationListener {
	/** 店舗ダイアログID。 */
	private final int SHOP_DIALOG = 1;
	/**
	 * CR_LF is the regex for a carriage return followed by a line feed, so replaceAll with NL
	 * turns each such pair into a single line feed, for example "a\r\nb" into "a\nb".
	 */
	private final static String NL         = "\n";
	private final static String CR_LF      = "\\r\\n";

	/** アプリケーションBean */
	public AppBean appBean;
	/** 地図コントロール */
	private MapController mapController;
	/** 地図 */
	public EnhancedMapView mapView = null;
	/** ビューインフレータ */
	private LayoutInflater inflater;
	/** 店舗オーバレイズ(デフォルト) */
	private PinItemizedOverlay shopCategoryDefaultOverlay;
	/** 店舗オーバレイズ(カテゴリ100) */
	private PinItemizedOverlay shopCategoryId100Overlay;
	/** 店舗オーバレイズ(カテゴリ200) */
	private PinItemizedOverlay shopCategoryId200Overlay;
	/** 店舗オーバレイズ(カテゴリ300) */
	private PinItemizedOverlay shopCategoryId300Overlay;
	/** 店舗オーバレイズ(カテゴリ400) */
	private PinItemizedOverlay shopCategoryId400Overlay;
	/** 店舗オーバレイズ(カテゴリ600) */
	private PinItemizedOverlay shopCategoryId600Overlay;
	/** 店舗オーバレイズ(カテゴリ700) */
	private PinItemizedOverlay shopCategoryId700Overlay;
	/** 店舗オーバレイズ(カテゴリ750) */
	private PinItemizedOverlay shopCategoryId750Overlay;
	/** 店舗オーバレイズ(カテゴリ800) */
	private PinItemizedOverlay shopCategoryId800Overlay;
	/** 店舗オーバレイズ(カテゴリ898) */
	private PinItemizedOverlay shopCategoryId898Overlay;
	/** 店舗オーバレイズ(カテゴリ899) */
	private PinItemizedOverlay shopCategoryId899Overlay;
	/** 店舗オーバレイズ(カテゴリ900) */
	private PinItemizedOverlay shopCategoryId900Overlay;
	/** 店舗オーバレイズ(カテゴリ990) */
	private PinItemizedOverlay shopCategoryId990Overlay;
	/** 支店オーバレイズ */
	private PinItemizedOverlay branchOverlay;
	/** 店舗オーバレイ */
	private PinItemizedOverlay shopOverlay;
	/** 最適位置情報プロバイダ */
	private String bestProvider;
	/** 位置情報プロバイダ */
	private LocationManager mLocationManager;
	/** クーポン検索ダウンロードタスク */
	public CouponMapDownloadTask downloadTask;
	/** 入力メソッドマネージャ */
	private InputMethodManager imManager;
	/** 店舗詳細ダイアログ表示中フラグ */
	protected boolean shopDialogActive = false;

	/**
	 * {@inheritDoc}
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extras are read here but only checked at the end of onCreate, after the whole map
        // screen has been set up.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.coupon_map);

        appBean = (AppBean) this.getApplication();
        inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // 位置情報プロバイダの最適値取得と、取得間隔と移動距離を指定して位置情報更新
        mLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        // Passing true limits the choice to enabled providers, and a Criteria with no requirements
        // accepts any of them; null comes back when none is enabled, so GPS is used as the
        // provider name.
        bestProvider = mLocationManager.getBestProvider(criteria, true);
        if (bestProvider == null) {
            bestProvider = LocationManager.GPS_PROVIDER;
        }
        // Updates are asked for every 10000 ms or 10 m, but the listener callbacks below are
        // empty; the position is only ever read through getLastKnownLocation.
        mLocationManager.requestLocationUpdates(bestProvider, 10000, 10, this);
        imManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // 位置情報設定チェック
        checkLocationSources();

        // Map settings live in AppBean and outlive this activity, so they are only computed when
        // none exist yet: a known last position gives zoom 14, and no fix gives a fixed center at
        // zoom 6, in the same microdegree units getCurrentGeoPoint produces.
        if (appBean.getMapSettings() == null) {
        	GeoPoint geoPoint = getCurrentGeoPoint();
        	int zoom = 14;
        	if (geoPoint == null) {
        		// デフォルトの中心位置ズーム設定
        		geoPoint = new GeoPoint(37562000, 138000000);
        		zoom = 6;
        	}
    		appBean.setMapSettings(geoPoint, zoom);
    	}

        // レイアウト設定
        setUpLayout();

        // ナビゲーション設定
        setUpNavigation();

        // MapView設定
        setUpMapView();

        // setUpMapView has to run before this, because applyResults fills the overlays it creates;
        // a coupon list kept from an earlier search is drawn again without a new download.
        if (appBean.getCouponList() != null) {
        	applyResults(appBean.getCouponList());
        }

        // The sub menu and the freeword box start hidden; the header buttons wired in
        // setUpNavigation toggle them.
        findViewById(R.id.headNavigationSubMenu).setVisibility(View.GONE);
        findViewById(R.id.headNavigationFreewordConteiner).setVisibility(View.GONE);

        // A non-empty coupon_id extra forwards the same id to the list screen and finishes this
        // one, so the map is built but never used in that case.
        final Intent iCouponList = new Intent(this, CouponListActivity.class);
        if (extras != null) {
            String CouponId = extras.getString("coupon_id");
            if (CouponId != null && !CouponId.isEmpty()) {
            	iCouponList.putExtra("coupon_id", extras.getString("coupon_id"));
            	  startActivity(iCouponList);
                  finish();
            }
        }
	}

	/**
	 * フリーワード検索を実行します。
	 * @param freeword
	 */
	private void executeFreewordSearch(String freeword) {
		Button button = (Button)findViewById(R.id.MenuButtonCouponList);
		// The freeword is handed to the list screen as the freeword extra and this screen
		// finishes, so freeword results are never shown on the map.
		Intent iCouponList = new Intent(this, CouponListActivity.class);
		iCouponList.putExtra("freeword", freeword);
		startActivity(iCouponList);
		finish();
	}

	/**
	 * {@inheritDoc}
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Registering this activity as the last search screen, then restoring the center and zoom
		// that onCreate or onPause stored in AppBean.
		appBean.lastCouponSearchActivity = this;
		AppBean.MapSettings settings = appBean.getMapSettings();
		mapController.setCenter(settings.centerPoint);
		mapController.setZoom(settings.zoom);
		// The map rectangle is stored again after the center and zoom are restored, so the
		// rectangle in AppBean follows the restored view.
		setMapRect(mapView);
		mapView.requestLayout();
		// The badge is recomputed from appBean.myCoupon on each resume.
		resetCouponCounter();
	}

	/**
	 * {@inheritDoc}
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the one the category button passes to startActivityForResult; a
		// cancelled result or any other code causes no new search.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			// カテゴリ一覧から戻ったので再検索
			executeCouponSearch();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * MapViewを設定します。
	 */
	private void setUpMapView() {
		mapView = (EnhancedMapView)findViewById(R.id.coupon_map);
		mapView.setBuiltInZoomControls(true);
		mapView.setClickable(true);
		mapController = mapView.getController();
		// Thirteen category overlays are created, each with its own marker drawable, and added in
		// this order; the default overlay is added last, so its pins are drawn after the others.
		shopCategoryId100Overlay = CouponUtils.getCategoryPinItemizedOverlay(this, R.drawable.marker_100);
        mapView.getOverlays().add(shopCategoryId100Overlay);
        shopCategoryId200Overlay = CouponUtils.getCategoryPinItemizedOverlay(this, R.drawable.marker_200);
        mapView.getOverlays().add(shopCategoryId200Overlay);
        shopCategoryId300Overlay = CouponUtils.getCategoryPinItemizedOverlay(this, R.drawable.marker_300);
        mapView.getOverlays().add(shopCategoryId300Overlay);
        shopCategoryId400Overlay = CouponUtils.getCategoryPinItemizedOverlay(this, R.drawable.marker_400);
        mapView.getOverlays().add(shopCategoryId400Overlay);
        shopCategoryId600Overlay = CouponUtils.getCategoryPinItemizedOverlay(this, R.drawable.marker_600);
        mapView.getOverlays().add(shopCategoryId600Overlay);
        shopCategoryId700Overlay = CouponUtils.getCategoryPinItemizedOverlay(this, R.drawable.marker_700);
        mapView.getOverlays().add(shopCategoryId700Overlay);
        shopCategoryId750Overlay = CouponUtils.getCategoryPinItemizedOverlay(this, R.drawable.marker_750);
        mapView.getOverlays().add(shopCategoryId750Overlay);
        shopCategoryId800Overlay = CouponUtils.getCategoryPinItemizedOverlay(this, R.drawable.marker_800);
        mapView.getOverlays().add(shopCategoryId800Overlay);
        shopCategoryId898Overlay = CouponUtils.getCategoryPinItemizedOverlay(this, R.drawable.marker_898);
        mapView.getOverlays().add(shopCategoryId898Overlay);
        shopCategoryId899Overlay = CouponUtils.getCategoryPinItemizedOverlay(this, R.drawable.marker_899);
        mapView.getOverlays().add(shopCategoryId899Overlay);
        shopCategoryId900Overlay = CouponUtils.getCategoryPinItemizedOverlay(this, R.drawable.marker_900);
        mapView.getOverlays().add(shopCategoryId900Overlay);
        shopCategoryId990Overlay = CouponUtils.getCategoryPinItemizedOverlay(this, R.drawable.marker_990);
        mapView.getOverlays().add(shopCategoryId990Overlay);
        shopCategoryDefaultOverlay = CouponUtils.getCategoryPinItemizedOverlay(this, R.drawable.marker_default);
        mapView.getOverlays().add(shopCategoryDefaultOverlay);

        // Zoom and pan both go through executeCouponSearch(MapView), whose guards decide whether a
        // download really starts.
        mapView.setOnZoomChangeListener(new EnhancedMapView.OnZoomChangeListener(){
            @Override
            public void onZoomChange(MapView view, int newZoom, int oldZoom) {
            	executeCouponSearch(view);
            }
        });

        mapView.setOnPanChangeListener(new EnhancedMapView.OnPanChangeListener(){
            @Override
            public void onPanChange(MapView view, GeoPoint newMapCenter, GeoPoint oldMapCenter) {
        		executeCouponSearch(view);
            }
        });
	}

	/**
	 * ナビゲーションを設定します。
	 */
	private void setUpNavigation() {
		final Button bCouponMap = (Button)findViewById(R.id.MenuButtonCouponMap);
		// The map button is disabled and shown in its on state, since this screen is the map.
		bCouponMap.setEnabled(false);
		bCouponMap.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_header_button_m_on));

		Button bCouponList = (Button)findViewById(R.id.MenuButtonCouponList);
		final Intent iCouponList = new Intent(this, CouponListActivity.class);
		// The list, my-coupon and information buttons each start their screen and finish this one,
		// so Back does not return to the map.
		bCouponList.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(iCouponList);
				finish();
			}
		});

		Button bLocation = (Button)findViewById(R.id.MenuButtonCurrentLocation);
		bLocation.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null point means no last known fix for bestProvider, which is reported with a
				// toast instead of moving the map.
				GeoPoint geoPoint = getCurrentGeoPoint();
				if (geoPoint != null) {
					mapController.animateTo(geoPoint);
				} else {
					Toast.makeText(CouponMapActivity.this, R.string.msg_get_global_position_faild, Toast.LENGTH_LONG).show();
				}
			}
		});

		Button bCategoryList = (Button)findViewById(R.id.MenuButtonCategoryList);
		final Intent iCategoryList = new Intent(this, CategoryListActivity.class);
		final Activity activity = this;
		bCategoryList.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// This activity is recorded in AppBean before the category list starts with
				// request code 1; onActivityResult runs a new search when that screen returns
				// RESULT_OK.
				appBean.lastCouponSearchActivity = activity;
				startActivityForResult(iCategoryList, 1);
			}
		});

		Button bAreaList = (Button)findViewById(R.id.MenuButtonAreaList);
		final Intent iAreaList = new Intent(this, AreaListActivity.class);
		bAreaList.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The area list is started without finishing this screen, so Back returns to the
				// map.
				startActivity(iAreaList);
			}
		});

		final Button bFreeword = (Button)findViewById(R.id.MenuButtonFreeWord);

		final View vSubButtons = (View)findViewById(R.id.headNavigationSubButtons);
		final View vFreewordContainer = (View)findViewById(R.id.headNavigationFreewordConteiner);
		bFreeword.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The freeword button swaps the freeword box and the sub buttons, so exactly one
				// of the two is visible after each click.
				if (vFreewordContainer.getVisibility() == View.GONE) {
					vFreewordContainer.setVisibility(View.VISIBLE);
					vSubButtons.setVisibility(View.GONE);
				} else {
					vFreewordContainer.setVisibility(View.GONE);
					vSubButtons.setVisibility(View.VISIBLE);
				}
			}
		});

		final View vSubMenu = (View)findViewById(R.id.headNavigationSubMenu);
		Button bSubMenu = (Button)findViewById(R.id.MenuButtonSubMenu);
		bSubMenu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opening the sub menu only shows it; closing it also puts back the sub buttons,
				// hides the freeword box and hides the keyboard, so the next opening starts from
				// the button row.
				if (vSubMenu.getVisibility() == View.GONE) {
					vSubMenu.setVisibility(View.VISIBLE);
				} else {
					vSubMenu.setVisibility(View.GONE);
					vFreewordContainer.setVisibility(View.GONE);
					vSubButtons.setVisibility(View.VISIBLE);
					hideKeybord();
				}
			}
		});

		final EditText eFreeword = (EditText)findViewById(R.id.headNavigationFreeword);
		eFreeword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Any editor action runs the search, whatever actionId is, and the text is sent as
				// typed, even when it is empty.
				hideKeybord();
				SpannableStringBuilder sb = (SpannableStringBuilder)eFreeword.getText();
				String sFreeword = sb.toString().replaceAll(CR_LF, NL);
				executeFreewordSearch(sFreeword);
				// Returning true consumes the action, so the TextView sends no Enter key that would
				// run this listener and start the list screen a second time.
				return true;
			}
		});

		final Button bFreewordCancel = (Button)findViewById(R.id.headNavigationFreewordCancel);
		bFreewordCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel returns the header to its starting state with the sub menu and freeword
				// box hidden and the sub buttons shown.
				vSubMenu.setVisibility(View.GONE);
				vFreewordContainer.setVisibility(View.GONE);
				vSubButtons.setVisibility(View.VISIBLE);
				eFreeword.requestFocus();
				hideKeybord();
			}
		});

		Button bMyCoupon = (Button)findViewById(R.id.MenuButtonMyCoupon);
		final Intent iMyCoupon = new Intent(this, MyCouponActivity.class);
		bMyCoupon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(iMyCoupon);
				finish();
			}
		});

		Button binformation = (Button)findViewById(R.id.MenuButtonInformation);
		final Intent iInformation = new Intent(this, InformationActivity.class);
		binformation.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(iInformation);
				finish();
			}
		});
	}

	/**
	 * キーボードを非表示にします。
	 */
	private void hideKeybord() {
		// The map view's window token is used to hide the keyboard; mapView is assigned in
		// setUpMapView during onCreate, before any click listener can call this.
		imManager.hideSoftInputFromWindow(mapView.getWindowToken(), 0);
	}

	/**
	 * レイアウトを設定します。
	 */
	private void setUpLayout() {
		final View vHeadNavi = (View)findViewById(R.id.HeadNavigation);
		// The head and bottom navigation layouts are inflated into their placeholder groups, and
		// setUpNavigation then looks up the menu buttons by ID, so this runs first in onCreate.
		inflater.inflate(R.layout.head_navigation, (ViewGroup)vHeadNavi);

        final View vBottomNavi = (View)findViewById(R.id.BottomNvigation);
        inflater.inflate(R.layout.bottom_navigation, (ViewGroup)vBottomNavi);
        final View vTabButton = (View)findViewById(R.id.MenuButtonCouponSearch);
        // The coupon search tab in the bottom navigation is shown in its selected state.
        vTabButton.setBackgroundResource(R.drawable.bg_menu_coupon_search_on);
	}
	/**
	 * クーポンカウンタをリセットします。
	 */
	public void resetCouponCounter() {
		TextView vMyCouponCount = (TextView)findViewById(R.id.MenuButtonMyCouponCount);
		// The count is shown only when positive, for example "3" for three saved coupons;
		// INVISIBLE keeps the badge's space in the layout.
		if (appBean.myCoupon.size() > 0) {
			vMyCouponCount.setText(String.valueOf(appBean.myCoupon.size()));
			vMyCouponCount.setVisibility(View.VISIBLE);
		} else {
			vMyCouponCount.setVisibility(View.INVISIBLE);
		}
	}
	/**
	 * 店舗検索を実行します。
	 * @param mapView
	 */
	public void executeCouponSearch(MapView mapView) {
		// Guards in order: a pending or running download, an open shop dialog, and an unchanged
		// map area each skip the search. A pan made while a task is RUNNING is dropped, not
		// queued, and since lastSearchRect is not updated, that area is only searched on a later
		// move.
		if (downloadTask != null &&
				(downloadTask.getStatus() == AsyncTask.Status.PENDING
				|| downloadTask.getStatus() == AsyncTask.Status.RUNNING)) {
			return;
		} else {
			if (shopDialogActive) {
				return;
			} else {
				// The last searched rectangle is updated before the download starts, so later pan
				// or zoom callbacks for the same view do not search it twice.
				if (!appBean.equalsLastSearchRect(mapView)) {
					appBean.setLastSearchRect(mapView);
					setMapRect(mapView);
					executeCouponSearch();
				}
			}
		}

	}
	/**
	 * 店舗検索を実行します。
	 */
	private void executeCouponSearch() {
		// A new task is built on every search, because an AsyncTask can be executed only once; the
		// URL is the configured API URL, "?", and the query string AppBean builds.
		downloadTask = new CouponMapDownloadTask(this);
		String url = ApplicationConfig.getCouponApiUrl() + "?" + appBean.getCouponQueryString();
		downloadTask.execute(url);
	}

	/**
	 * 地図の表示範囲を設定します。
	 * @param mapView
	 */
	public void setMapRect(MapView mapView) {
		// The rectangle is kept in AppBean's shared MapRect rather than in this activity.
		appBean.getMapRect().setRect(mapView);
	}

	/**
	 * 店舗ダイアログ表示イベントハンドラ
	 * @param index
	 */
	public void showShopDialog(int index) {
		// The index points into appBean.getCouponList() and is read again by both dialog handlers
		// and by the detail button.
		appBean.selectedShopIndex = index;
		showDialog(SHOP_DIALOG);
	}

	/**
	 * 店舗ダイアログ表示イベントハンドラ
	 * @param shopId
	 */
	public void showShopDialog(String shopId) {
		// Linear scan for the first coupon whose id equals shopId, for example a match at position
		// 2 opens showShopDialog(2); no match opens no dialog.
		int index = 0;
		for (CouponInfoDto couponInfoDto : appBean.getCouponList()) {
			if (couponInfoDto.id.equals(shopId)) {
				showShopDialog(index);
				break;
			}
			index++;
		}
	}

	/**
	 * ダイアログ生成イベントハンドラ
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Only SHOP_DIALOG builds a dialog; any other id returns null. The dialog is built once
		// and its content is filled in onPrepareDialog each time it is shown.
		Dialog dialog = null;
		final Context context = this;
		final Intent intent = new Intent(this, ShopDetailActivity.class);
		switch(id) {
		case SHOP_DIALOG:
			View dialogView = null;
			dialogView = inflater.inflate(R.layout.shop_dialog, null);
			dialog = new AlertDialog.Builder(context)
			.setPositiveButton(R.string.label_detail, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The coupon is looked up again at click time; couponPamphlet "1" opens
					// externalLinkUrl1 with ACTION_VIEW and keeps the map open, and any other
					// value clears the flags, opens the shop detail screen and finishes this one.
					CouponInfoDto coupon = appBean.getCouponList().get(appBean.selectedShopIndex);
					if ("1".equals(coupon.couponPamphlet)) {
						final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(coupon.externalLinkUrl1));
						startActivity(i);
					} else {
						shopDialogActive = false;
						appBean.shopDetailLogReqested = false;
						startActivity(intent);
						finish();
					}
				}
    		})
			.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Cancel clears the flag here, and the dismiss listener below clears it as
					// well whenever the dialog goes away.
					shopDialogActive = false;
				}
			})
    		.setView(dialogView)
    		.create();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					shopDialogActive = false;
				}
			});
    		break;
		}
		return dialog;
	}

    /**
     * ダイアログ準備イベントハンドラ
     */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case SHOP_DIALOG:
			// Shop name and coupon title fall back to name2 and couponTitle2 when the first field
			// is empty.
			CouponInfoDto coupon = appBean.getCouponList().get(appBean.selectedShopIndex);
			String shopName = StringUtils.isNotEmpty(coupon.name) ? coupon.name : coupon.name2;
			String couponTitle = StringUtils.isNotEmpty(coupon.couponTitle) ? coupon.couponTitle : coupon.couponTitle2;

			dialog.setTitle(shopName);
			TextView vName = (TextView)dialog.findViewById(R.id.shopDialogShopName);
			TextView vCategory = (TextView)dialog.findViewById(R.id.shopDialogCategoryName);
			TextView vExpire = (TextView)dialog.findViewById(R.id.shopDialogExpireDate);
			TextView vExpireLabel = (TextView)dialog.findViewById(R.id.shopDialogExpireLabel);
			TextView vRemainCountLabel = (TextView)dialog.findViewById(R.id.shopDialogLabelRemainCount);
			TextView vRemainCount = (TextView)dialog.findViewById(R.id.shopDialogRemainCount);
			TextView vCouponTitle = (TextView)dialog.findViewById(R.id.shopDialogCouponTitle);
			TextView vCouponDiscount = (TextView)dialog.findViewById(R.id.shopDialogCouponDiscount);
			ImageView vSmallImage = (ImageView)dialog.findViewById(R.id.shopDialogMainPhoto);

			ProgressBar progress = (ProgressBar)dialog.findViewById(R.id.shopDialogProgress);
			// Progress hidden and image shown is the starting state for each showing; the download
			// task below is given both views.
			progress.setVisibility(View.GONE);
			vSmallImage.setVisibility(View.VISIBLE);

			vName.setText(shopName);
			vCategory.setText(coupon.categoryName);
			vCategory.setBackgroundColor(CouponUtils.getCategoryColor(coupon.categoryId));

			// A coupon with a non-empty couponId fills the expiry, discount and count rows; a shop
			// without one shows phone and business-hours rows instead.
			if (coupon.couponId != null && !coupon.couponId.isEmpty()) {
    			CouponExpireDto expire = CouponUtils.getCouponExpireString(this, coupon);
    			vExpire.setText(expire.value);
    			vExpireLabel.setText(expire.label);
				// 表示種別: 0=タイトル, 1=割引額, 2=割引率
				switch (Integer.parseInt(coupon.couponDisplayType)) {
    				// Integer.parseInt throws on a non-numeric display type, and a value outside 0
    				// to 2 matches no case and changes neither the title nor the discount view.
    				case 0:
    					vCouponTitle.setText(couponTitle);
    					vCouponTitle.setVisibility(View.VISIBLE);
    					vCouponDiscount.setVisibility(View.GONE);
    					break;
    				case 1:
    					vCouponDiscount.setText(coupon.couponDiscountAmount + this.getString(R.string.coupon_discount_amount_safix));
    					vCouponDiscount.setVisibility(View.VISIBLE);
    					vCouponTitle.setVisibility(View.GONE);
    					break;
    				case 2:
    					vCouponDiscount.setText(coupon.couponDiscountPercent + this.getString(R.string.coupon_discount_percent_safix));
    					vCouponDiscount.setVisibility(View.VISIBLE);
    					vCouponTitle.setVisibility(View.GONE);
    					break;
				}
				// Download type "0" hides the first right row with INVISIBLE, so the row keeps its
				// space; every other value shows it.
				if ("0".equals(coupon.couponDLType)) {
					dialog.findViewById(R.id.shopDialogRightRow01).setVisibility(View.INVISIBLE);
				} else {
					dialog.findViewById(R.id.shopDialogRightRow01).setVisibility(View.VISIBLE);
				}
				dialog.findViewById(R.id.shopDialogRightRow02).setVisibility(View.GONE);
				dialog.findViewById(R.id.shopDialogRightRow04).setVisibility(View.VISIBLE);
				dialog.findViewById(R.id.shopDialogRightRow05).setVisibility(View.GONE);
				// Time-sale "1" shows the remaining count with its label; every other value shows
				// the download count, so label and value always switch together.
				if ("1".equals(coupon.couponTimesale)) {
					vRemainCountLabel.setText(R.string.label_remain_count);
					vRemainCount.setText(coupon.couponRemainCount);
				} else {
					vRemainCountLabel.setText(R.string.label_shop_list_download_count);
					vRemainCount.setText(coupon.couponDownloadCount);
				}
			} else {
				// Both are set each time (empty for null), so no earlier shop's values remain.
				TextView vPhone = (TextView)dialog.findViewById(R.id.shopDialogPhone);
				vPhone.setText(coupon.tel);
				TextView vBusinessHour = (TextView)dialog.findViewById(R.id.shopDialogBusinessHour);
				vBusinessHour.setText(coupon.businessHours);
				dialog.findViewById(R.id.shopDialogRightRow01).setVisibility(View.GONE);
				dialog.findViewById(R.id.shopDialogRightRow02).setVisibility(View.VISIBLE);
				dialog.findViewById(R.id.shopDialogRightRow04).setVisibility(View.GONE);
				dialog.findViewById(R.id.shopDialogRightRow05).setVisibility(View.VISIBLE);
			}

			// The no-image bitmap is decoded on each preparation, used directly when both
			// thumbnails are empty, and passed to the download task as its fallback.
			Bitmap noImage = BitmapFactory.decodeResource(getResources(), R.drawable.no_image_s);
			// カテゴリ999は支店
			if (coupon.categoryId.equals("999")) {
				// The branch check comes first, so category "999" always shows the branch picture
				// even when it has thumbnails.
				Bitmap smallImage = BitmapFactory.decodeResource(getResources(), R.drawable.small_image_branch);
				vSmallImage.setImageBitmap(smallImage);
			} else if (StringUtils.isEmpty(coupon.couponImageThumb) && StringUtils.isEmpty(coupon.shopImageThumb)) {
				vSmallImage.setImageBitmap(noImage);
			} else {
			    // A cached small image is set at once; on a miss the task loads it in the
			    // background with the progress view and the no-image fallback.
			    Bitmap smallImage = ImageService.getSmallImageCache(coupon);
			    if (smallImage != null) {
			    	vSmallImage.setImageBitmap(smallImage);
			    } else {
			    	DialogImageDwonloadTask task = new DialogImageDwonloadTask(vSmallImage, progress, noImage);
			        task.execute(coupon);
			    }
			}
			break;
		}
		// This flag is set after every prepare, so pans and zooms do not start searches while the
		// shop dialog is up. The dialog's dismiss listener clears it, however the dialog goes away.
		shopDialogActive = true;
	}

	/**
	 * 現在の位置情報を取得します。
	 * @return 位置情報
	 */
	private GeoPoint getCurrentGeoPoint() {
		GeoPoint geoPoint = null;
		// Only the last known fix is read, without waiting for a new one; null when bestProvider
		// has none. Degrees are scaled by 1E6 and truncated, for example 35.5 becomes 35500000.
		Location location = mLocationManager.getLastKnownLocation(bestProvider);
		if (location != null) {
			geoPoint = new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
		}
		return geoPoint;
	}

	/**
	 * メッセージを表示します。
	 * @param msg 表示するメッセージ。
	 */
	private void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	@Override
	protected boolean isRouteDisplayed() {
		// MapActivity requires this; false tells it that no route is shown on the map.
		return false;
	}

	/**
	 * クーポン検索結果をMapに設定します。
	 * @param results クーポン検索結果
	 */
	public void applyResults(List<CouponInfoDto> results) {
		// A null list leaves AppBean and the pins unchanged; an empty list is stored and clears
		// every pin.
		if (results != null) {
			appBean.setCouponList(results);

			// Every overlay is cleared before the new results are distributed, so no pin from an
			// earlier search stays.
			shopCategoryDefaultOverlay.clearPoint();
			shopCategoryId100Overlay.clearPoint();
			shopCategoryId200Overlay.clearPoint();
			shopCategoryId300Overlay.clearPoint();
			shopCategoryId400Overlay.clearPoint();
			shopCategoryId600Overlay.clearPoint();
			shopCategoryId700Overlay.clearPoint();
			shopCategoryId750Overlay.clearPoint();
			shopCategoryId800Overlay.clearPoint();
			shopCategoryId898Overlay.clearPoint();
			shopCategoryId899Overlay.clearPoint();
			shopCategoryId900Overlay.clearPoint();
			shopCategoryId990Overlay.clearPoint();

			for (CouponInfoDto result : results) {
				// Category "750" goes to the 750 overlay, while "999" and any other unlisted
				// number fall to the default overlay; a non-numeric categoryId throws
				// NumberFormatException.
				int iCategoryId = Integer.parseInt(result.categoryId);
				switch(iCategoryId) {
				case 100:
					shopCategoryId100Overlay.addShop(result);
					break;
				case 200:
					shopCategoryId200Overlay.addShop(result);
					break;
				case 300:
					shopCategoryId300Overlay.addShop(result);
					break;
				case 400:
					shopCategoryId400Overlay.addShop(result);
					break;
				case 600:
					shopCategoryId600Overlay.addShop(result);
					break;
				case 700:
					shopCategoryId700Overlay.addShop(result);
					break;
				case 750:
					shopCategoryId750Overlay.addShop(result);
					break;
				case 800:
					shopCategoryId800Overlay.addShop(result);
					break;
				case 898:
					shopCategoryId898Overlay.addShop(result);
					break;
				case 899:
					shopCategoryId899Overlay.addShop(result);
					break;
				case 900:
					shopCategoryId900Overlay.addShop(result);
					break;
				case 990:
					shopCategoryId990Overlay.addShop(result);
					break;
				default:
					shopCategoryDefaultOverlay.addShop(result);
				}
			}

			// Each overlay is populated only after all shops are added, and invalidate then
			// redraws the map with the new pins.
			shopCategoryDefaultOverlay.populateOverlay();
			shopCategoryId100Overlay.populateOverlay();
			shopCategoryId200Overlay.populateOverlay();
			shopCategoryId300Overlay.populateOverlay();
			shopCategoryId400Overlay.populateOverlay();
			shopCategoryId600Overlay.populateOverlay();
			shopCategoryId700Overlay.populateOverlay();
			shopCategoryId750Overlay.populateOverlay();
			shopCategoryId800Overlay.populateOverlay();
			shopCategoryId898Overlay.populateOverlay();
			shopCategoryId899Overlay.populateOverlay();
			shopCategoryId900Overlay.populateOverlay();
			shopCategoryId990Overlay.populateOverlay();
	        mapView.invalidate();
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onLocationChanged(Location location) {}

	/** {@inheritDoc} */
	@Override
	public void onProviderDisabled(String provider) {}

	/**	{@inheritDoc} */
	@Override
	public void onProviderEnabled(String provider) {}

	/**	{@inheritDoc} */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}

	/** {@inheritDoc} */
	@Override
	protected void onPause() {
		if (mLocationManager != null) {
			// Location updates are removed on pause.
			mLocationManager.removeUpdates(this);
		}
		// A pending or running search is cancelled with interruption and its dialog dismissed; a
		// cancelled AsyncTask does not call onPostExecute, so no result reaches this screen after
		// it leaves.
		if (downloadTask != null &&
				(downloadTask.getStatus() == AsyncTask.Status.RUNNING || downloadTask.getStatus() == AsyncTask.Status.PENDING)) {
			downloadTask.cancel(true);
			downloadTask.dialog.dismiss();
		}
		// The map view's timer is stopped before the current center and zoom are saved.
		mapView.cancelTimer();
		// The view is kept, so a return to this screen shows it and an area keeps this zoom.
		appBean.setMapSettings(mapView);
		super.onPause();
	}
	/**
	 * 位置情報設定をチェックします。
	 */
	private void checkLocationSources() {
		// The check happens once per application process, because the flag lives in AppBean and is
		// set whether or not the dialog appears. With both GPS and network off, a non-cancelable
		// dialog offers the settings screen, which finishes this activity, or Cancel, which only
		// closes the dialog.
		if (!appBean.locationSourceChecked) {
			if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				new AlertDialog.Builder(this)
				.setTitle(getString(R.string.title_location_setting))
				.setMessage(getString(R.string.body_location_setting))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.label_settings), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivity(intent);
						finish();
					}
				})
				.setNegativeButton(getString(R.string.label_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				}).show();
			}
			appBean.locationSourceChecked = true;
		}
	}
}

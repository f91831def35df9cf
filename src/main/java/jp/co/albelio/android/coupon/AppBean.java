/*
 * Application subclass holding process-wide state shared by the app's screens: coupon search
 * results, the selected shop, map center, zoom and search rectangle, category codes, and a SQLite
 * table of saved coupons mirrored in myCoupon. onCreate reads the version name, opens the
 * database, loads saved coupon ids, creates the map rectangle, loads preferences and starts the
 * Melbero SDK. Once connected, the SDK path enables loyalty, sends a profile built from survey
 * answers, starts push registration and begins place monitoring. Deleting a saved coupon also
 * removes its images and can report the release.
 */
package jp.co.albelio.android.coupon;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.melbero.android.sdk.MelberoClient;
import com.melbero.android.sdk.MelberoServices;
import com.melbero.android.sdk.callbacks.PlaceCallback;
import com.melbero.android.sdk.exceptions.MelberoException;
import com.melbero.android.sdk.services.Profile;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.albelio.android.coupon.bean.MapRectBean;
import jp.co.albelio.android.coupon.config.ApplicationConfig;
import jp.co.albelio.android.coupon.dto.ApiAreaDto;
import jp.co.albelio.android.coupon.dto.CouponInfoDto;
import jp.co.albelio.android.coupon.dto.MelberoProfileDto;
import jp.co.albelio.android.coupon.service.ImageService;
import jp.co.albelio.android.coupon.service.RegistrationIntentService;
import jp.co.albelio.android.coupon.task.CouponReleaseTask;
import jp.co.albelio.android.coupon.util.ConvertUtils;
import jp.co.albelio.android.coupon.util.DbHelper;
import jp.co.albelio.android.coupon.util.LocaleUtil;
import jp.co.albelio.android.coupon.util.StringUtils;
import jp.co.albelio.android.coupon.util.MelberoSettings;

/**
 * アプリ内Bean
 */
public class AppBean extends Application {
	public MapRectBean getMapRect() {
		return this.mapRect;
	}
	
	public MapSettings getMapSettings() {
		return this.mapSettings;
	}
	
	/**
	 * Replaces the settings object instead of mutating the old one, so a MapSettings reference
	 * held elsewhere keeps its old values.
	 */
	public void setMapSettings(GeoPoint center, int zoom) {
		MapSettings mapSettings = new MapSettings(center,zoom);
		this.mapSettings = mapSettings;
	}
	
	/**
	 * Keeps the current zoom when settings exist; otherwise zoom 9 is used. For example, a first
	 * call with no settings stores the given center with zoom 9.
	 */
	public void setMapSettings(GeoPoint center) {
		MapSettings mapSettings;
		if (this.mapSettings != null) {
			mapSettings = new MapSettings(center,this.mapSettings.zoom);
		} else {
			mapSettings = new MapSettings(center,9);
		}
		this.mapSettings = mapSettings;
	}
	
	/**
	 * Snapshots the live map view's center and zoom into a new MapSettings.
	 */
	public void setMapSettings(MapView mapView) {
		GeoPoint center = mapView.getMapCenter();
		int zoom = mapView.getZoomLevel();
		this.setMapSettings(center, zoom);
	}
	
	/**
	 * Stores the caller's list reference; getShopDetailInfo later indexes into whatever list was
	 * set here.
	 */
	public void setCouponList(List<CouponInfoDto> couponList) {
		this.couponList = couponList;
	}
	
	public List<CouponInfoDto> getCouponList() {
		return this.couponList;
	}
	
	public List<ApiAreaDto> getAreaList() {
		return this.areaList;
	}
	
	public void setAreaList(List<ApiAreaDto> areaList) {
		this.areaList = areaList;
	}
	
	/**
	 * マップ設定
	 */
	public class MapSettings {
		public GeoPoint centerPoint;
		public int zoom;
		public MapSettings(GeoPoint point,int zoom) {
			this.centerPoint = point;
			this.zoom = zoom;
		}
	}

	/**
	 * クーポン検索結果リスト
	 */
	private List<CouponInfoDto> couponList = new ArrayList<CouponInfoDto>();
	
	/**
	 * 選択された店舗のinfo
	 */
	public int selectedShopIndex;
	
	/**
	 * カテゴリコードリスト
	 */
	public List<String> categoryCodeList = null;
	
	/**
	 * エリア情報一覧リスト
	 */
	private List<ApiAreaDto> areaList = null;
	/**
	 * Null until one of the setMapSettings overloads runs, so getMapSettings can return null.
	 */
	private MapSettings mapSettings = null;

	/**
	 * Looks up selectedShopIndex in couponList. An out-of-range index, negative ones included, is
	 * caught and yields null instead of throwing.
	 */
	public CouponInfoDto getShopDetailInfo() {
		
		CouponInfoDto shopInfo = null;
		try {
			shopInfo = couponList.get(this.selectedShopIndex);
		} catch (IndexOutOfBoundsException e){
		}
		return shopInfo;
	}
	
	private MapRectBean mapRect = null;
	
	/**
	 * Opened writable in onCreate and used by every coupon query and delete below.
	 */
	public SQLiteDatabase database;
	
	/**
	 * アプリのバージョン名
	 */
	private String appVersion;
	
	public Activity lastCouponSearchActivity = null;
	
	/**
	 * The order matters. The database must be open before setMyCoupon reads it, mapRect must exist
	 * before getCouponQueryString runs, and mSharedPref must be set before startMelberoSDK, whose
	 * paths reach registrationMelberoUser, which reads preferences.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		setAppInfo();
		
		DbHelper dbhelper = DbHelper.getInstance(this);
		database = dbhelper.getWritableDatabase();
		
		setMyCoupon();
		
		mapRect = new MapRectBean();
		
		LocaleUtil.getApiLcaleCode();
		
		mSharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		
		startMelberoSDK();
		
	}

	/**
	 * 保存クーポンテーブル名
	 */
	private final String TB_NAME_COUPON = "coupons";
	/**
	 * Maps couponId to the saved row's _id as a decimal string. setMyCoupon fills it at startup
	 * and deleteCoupon removes entries.
	 */
	public HashMap<String, String> myCoupon = new HashMap<String, String>();	// 保存クーポンリスト <couponId,quponPrimaryId>
	
	/**
	 * 保存クーポン取得
	 */
	private void setMyCoupon() {
		// Reads every row of the coupons table with no filter and records couponId to _id. If a
		// couponId appears twice, the row the cursor returns last wins.
		String[] columns = {"couponId","_id"};
		String selection = null;
		String[] selectionArgs = null;
		String orderBy = null;
		
		Cursor c = database.query(TB_NAME_COUPON, columns, selection, selectionArgs, null, null, orderBy);
		if (c.moveToFirst()) {
		    do {
		    	long primaryId = c.getLong(c.getColumnIndex("_id"));
		    	String couponId = c.getString(c.getColumnIndex("couponId"));
		    	myCoupon.put(couponId, Long.toString(primaryId));
		    } while (c.moveToNext());
		}
		// The cursor is closed whether or not any row was found.
		c.close();
	}
	
	public boolean locationSourceChecked = false;
	
	public boolean shopDetailLogReqested = true;
	
	/**
	 * クーポン検索用のクエリ文字列を取得
	 * @return クエリ文字列
	 */
	public String getCouponQueryString() {
		// Joins parts with &: the map rectangle always comes first, then categories= with the
		// codes joined by underscores, skipping code 000. For example, codes [000, 101, 205] give
		// rect&categories=101_205, while [000] alone adds no category part because the joined
		// string is empty.
		List<String> queryParameterList = new ArrayList<String>();
		queryParameterList.add(mapRect.toQueryString());
		
		if (categoryCodeList != null && !categoryCodeList.isEmpty()) {
			List<String> categoryList = new ArrayList<String>();
			for (String code : categoryCodeList) {
				if (!code.equals("000")) {
					categoryList.add(code);
				}
			}
			
			String categorySting = StringUtils.join(categoryList, "_");
			if (categorySting.length() > 0) {
				categorySting = "categories=" + categorySting;
				queryParameterList.add(categorySting);
			}
		}
		
		String jointParam = StringUtils.join(queryParameterList, "&");
		
		return jointParam;
	}
	
	/**
	 * 直近保存したクーポン情報を取得する。
	 * @param primaryId クーポンプライマリId
	 * @return クーポン情報
	 */
	public CouponInfoDto getCouponByPrimaryKey(String primaryId) {
		// The id is bound as a selection argument instead of being concatenated into the SQL.
		String selection = BaseColumns._ID + " = ?";
		String orderBy = null;
		String[] selectionArgs = {primaryId};
		
		CouponInfoDto coupon = null;
		Cursor c = database.query(TB_NAME_COUPON, null, selection, selectionArgs, null, null, orderBy);
		coupon = getCouponFromCursor(c);
		
		return coupon;
	}
	
	/**
	 * Converts the numeric id to its string form and delegates to the String overload.
	 */
	public CouponInfoDto getCouponByPrimaryKey(long primaryId) {
		String sPrimaryId = String.valueOf(primaryId);
		return getCouponByPrimaryKey(sPrimaryId);
	}
	
	public CouponInfoDto getCouponByCouponId(String couponId) {
		String selection = "couponId = ?";
		String orderBy = null;
		String[] selectionArgs = {couponId};
		
		CouponInfoDto coupon = null;
		Cursor c = database.query(TB_NAME_COUPON, null, selection, selectionArgs, null, null, orderBy);
		coupon = getCouponFromCursor(c);

		return coupon;
	}
	
	/**
	 * Builds a coupon from the first row only. It returns null when the cursor is empty or when
	 * the CouponInfoDto constructor throws either caught exception, which is printed. The cursor
	 * is closed in every case, so callers must not reuse it.
	 */
	private CouponInfoDto getCouponFromCursor(Cursor c) {
		CouponInfoDto coupon = null;
		if (c.moveToFirst()) {
		    try {
		    	coupon = new CouponInfoDto(c);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		c.close();
		
		return coupon;
	}
	
	public List<CouponInfoDto> getSavedCoupons() {
		// The selection 1 = 1 matches every row. A row whose conversion throws is printed and
		// skipped, and the remaining rows still load.
		String selection = "1 = 1";
		String orderBy = null;
		
		List<CouponInfoDto> couponInfoList = new ArrayList<CouponInfoDto>();
		Cursor c = database.query(TB_NAME_COUPON, null, selection, null, null, null, orderBy);
		if (c.moveToFirst()) {
		    do {
			    try {
			    	CouponInfoDto coupon = new CouponInfoDto(c);
			    	couponInfoList.add(coupon);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
		    } while (c.moveToNext());
		}
		c.close();
		
		return couponInfoList;
	}
	
	/**
	 * Only when a row was actually deleted does this drop the id from myCoupon, delete the
	 * coupon's images and, if notifyRelease is true, start CouponReleaseTask with the coupon,
	 * device id and campaign code. Because notifyRelease is a boxed Boolean, a null value throws
	 * NullPointerException on unboxing.
	 */
	public boolean deleteCoupon(CouponInfoDto coupon, Boolean notifyRelease) {
		String couponId = coupon.couponId;
		
		boolean result = deleteCouponFromDb(couponId);
		
		if (result == true) {
			myCoupon.remove(couponId);
			
			ImageService.deleteCouponImageSet(this, coupon);
			
			if (notifyRelease) {
				String deviceId = getDeviceID();
				String campaign = getCampaignCode();
				
				CouponReleaseTask crTask = new CouponReleaseTask();
				crTask.execute(coupon,deviceId,campaign);
			}
		}
		
		return result;
	}
	
	public boolean deleteCouponFromDb(String couponId) {
		// Removes every row with that couponId; returns true when at least one row went, so an
		// unknown id gives false.
		int affectedRow = database.delete(TB_NAME_COUPON, "couponId= ? ", new String[] { couponId });
		
		if (affectedRow > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * アプリの情報を取得する
	 * バージョンチェック等に利用
	 */
	private void setAppInfo() {
		// A failed package lookup stores the empty string as the version name.
		PackageManager packageManager = this.getPackageManager();
		
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(
				this.getPackageName(), PackageManager.GET_META_DATA);
			setAppVersion(packageInfo.versionName);

		} catch (PackageManager.NameNotFoundException e) {
			setAppVersion("");
		}
	}
	
	/**
	 * 前回の検索範囲
	 */
	private GeoPoint lastSearchPoint = null;
	private Integer lastSearchZoom = null;
	
	public boolean equalsLastSearchRect(MapView mapView) {
		
		// Returns false until setLastSearchRect has recorded a search.
		if (lastSearchPoint == null || lastSearchZoom == null) {
			return false;
		}
		
		// lastSearchZoom is unboxed for this comparison, so == compares numeric zoom levels, while
		// the center is compared with GeoPoint.equals.
		if (lastSearchPoint.equals(mapView.getMapCenter()) && lastSearchZoom == mapView.getZoomLevel()) {
			return true;
			
		} else {
			return false;
		}
	}
	
	public void setLastSearchRect(MapView mapView) {
		lastSearchPoint = mapView.getMapCenter();
		lastSearchZoom = mapView.getZoomLevel();
	}
	
	/**
	 * バージョン名
	 * @return バージョン名
	 */
	public String getAppVersion() {
		// Repeats the package lookup when no version name has been stored yet.
		if (appVersion == null) {
			this.setAppInfo();
		}
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	/*************************************
	 * Melbero
	 *************************************/
	/**
	 * Melbero SDK用URL
	 */
	private static final String MELBERO_SERVER_URL = ApplicationConfig.getMelberoServerUrl();
	/**
	 * Both flags live only in memory, so they reset when the process restarts. Until
	 * melberoInitializedFlg is set, registrationMelberoUser does nothing, and melberoLoginedFlg
	 * keeps full profile registration to once per process.
	 */
	private boolean melberoInitializedFlg = false;	// Melbero SDK利用可能かどうかの判別用
	private boolean melberoLoginedFlg = false;		// Melbero 登録実施済みかどうかの判別用
	
	private final String TAG = AppBean.class.getSimpleName();
	
	/**
	 * Melbero SDKを使用する為の準備、実施
	 */
	public void startMelberoSDK() {
        
		// GooglePlayServices使用できるかどうかの確認
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        // Nothing happens unless Google Play services report SUCCESS; other statuses are neither
        // logged nor retried here.
        int status = apiAvailability.isGooglePlayServicesAvailable(this);
		if (status == ConnectionResult.SUCCESS) {	
			// The first call builds a client and connects. Calls made after a successful
			// connection only resend user data.
			if (!this.melberoInitializedFlg) {
		        try {
					MelberoClient client = new MelberoClient.Builder(this, new URL(MELBERO_SERVER_URL), new MelberoClient.ConnectionCallback() {
						@Override
						public void didStartWithServer(@NonNull String url) {
						    Log.d(TAG, "didStartWithServer" );	
						    // Loyalty is enabled only on the first successful connection in this
						    // process, because the flag is set right after this check.
						    if (!melberoInitializedFlg) {
						    	Log.d(TAG, "setLoyaltyEnabled"  );	
						    	MelberoServices.Profile.setLoyaltyEnabled();
						    }
							// Melbero SDK利用可能フラグをonにする
						    melberoInitializedFlg = true;

							//Melbero ユーザ関連情報をサーバに送信実施
							registrationMelberoUser();
							
							//push受信許可用にregistrationIdを取得
							registrationPushReceive();
							
							// Place enter and exit events are only logged.
							MelberoServices.Monitoring.start(new PlaceCallback() {
							       @Override
							       public void didEnterForPlaceId(@NonNull String placeId) {
							           Log.d(TAG, "didEnterForPlaceId()");
							       }
							  
							       @Override
							       public void didExitForPlaceId(@NonNull String placeId) {
							           Log.d(TAG, "didExitForPlaceId()");
							       }
							});
						}
						@Override
						public void didFailWithError(@NonNull MelberoException exception) {
						    Log.d(TAG, "didFailWithError" );
						}
					}).build();
					
					// The result arrives through the callbacks above. On failure only a log line
					// is written, so melberoInitializedFlg stays false and a later call to
					// startMelberoSDK tries again.
					client.connect();
					
				} catch (MalformedURLException e) {
					// A malformed configured URL is only printed, leaving the SDK uninitialized.
					e.printStackTrace();
				}
			} else {
				//登録済みの場合でも一応ユーザデータ送信をする
				registrationMelberoUser();
			}
		}
	}
	
	/**
	 * push受信用にregistrationIdを取得する
	 */
	private void registrationPushReceive() {
		// On a first connection with the survey already answered, this service is started twice:
		// once from registrationMelberoUser and once here.
		Intent regIntent = new Intent(this, RegistrationIntentService.class);
		startService(regIntent);
	}
	
	/**
	 * Melbero ユーザ情報用にサーバに送信する
	 */
	public void registrationMelberoUser() {
		
		// The survey flag defaults to "0", so the full profile waits until the preference reads
		// "1". If the SDK is not ready, nothing is sent. If it is ready, not yet registered and
		// the survey is answered, the full profile and registration service go out. If it is ready
		// in any other case, only the language is sent.
		String flagSurveyAns = mSharedPref.getString("survey_answered", "0");
		if (this.melberoInitializedFlg && !this.melberoLoginedFlg && flagSurveyAns.equals("1")) { 
			
			// 現在保持しているアプリ用プロファイル情報をTameccoのプロファイルに変換
			MelberoProfileDto profile = convertForMelberoInfo();
			setParameterForMelbero(profile);
			
			Intent regIntent = new Intent(this, RegistrationIntentService.class);
			startService(regIntent);
			
			// Set after sending, so later calls in this process take the language-only branch.
			this.melberoLoginedFlg = true;
		} else if (this.melberoInitializedFlg) {
			//Although Melbero user information not registered(send to melbero user),melbero notification service used language information,so register Language
        	MelberoServices.Profile.setUserLanguage(ConvertUtils.convertToMelberoLanguageId());
        	
		}
	}
	
	/**
	 * パラメータ登録
	 * @param tPro tameccoユーザプロファイル情報
	 */
	private void setParameterForMelbero(MelberoProfileDto tPro) {
		// Gender is sent only when it equals the male or female setting; null or any other value
		// leaves the SDK gender unset by this call.
		Integer iGender = tPro.getGender();
		if (iGender != null) {
			if (iGender == MelberoSettings.HIS_PARAM_GENDER_MALE) {
				MelberoServices.Profile.setUserGender(Profile.MALE);
			} else if (iGender == MelberoSettings.HIS_PARAM_GENDER_FEMALE) {
				MelberoServices.Profile.setUserGender(Profile.FEMALE);
			}
		}
		
		Date iBirthday = tPro.getBirthday();
		if (iBirthday != null) {
			MelberoServices.Profile.setUserBirthday(iBirthday);
		}
		
		// Language and the custom country and region entries are always sent, even when their
		// values are null.
		MelberoServices.Profile.setUserLanguage(tPro.getLanguage());
		
		Map<String, String> customData = new HashMap<String, String>();
		customData.put(PARAM_COUNTRY_CODE, tPro.getCountryCode());
		customData.put(PARAM_REGION_ID, tPro.getRegionId());
		MelberoServices.Profile.setUserCustomData(customData);
		
		//TrackingIdentifierをTameccoプロファイルに設定
		String trackingID = MelberoServices.Profile.getActiveTrackingIdentifier();
		// The Profile interface documents that this identifier can be null when none has been
		// generated, so the profile may receive null.
		tPro.setTrackingIdentifier(trackingID);

		
	}

	public static final String PARAM_COUNTRY_CODE = "country_code";
	public static final String PARAM_REGION_ID = "region_id";
	
	/**
	 * Assigned in onCreate before startMelberoSDK; registrationMelberoUser and
	 * convertForMelberoInfo dereference it.
	 */
	private SharedPreferences mSharedPref;
	
	/**
	 * Melbero ユーザプロファイル情報へ変換
	 * @return Tameccoユーザプロファイル情報
	 */
	private MelberoProfileDto convertForMelberoInfo() {
		
		MelberoProfileDto tPro = new MelberoProfileDto();
		
		// Missing answers fall back to the defaults given here, so a profile is always built even
		// from incomplete preferences.
		String recent = mSharedPref.getString("survey_answer1", "1");
		String area = mSharedPref.getString("survey_answer2", "1");
		String gender = mSharedPref.getString("survey_answer3", "3");
		String age = mSharedPref.getString("survey_answer4", "8");
		mSharedPref.getString("survey_answer5", "4");
		
		//convert age to birthday from
		Date convAge = ConvertUtils.convertToMelberoAge(age);
		tPro.setBirthday(convAge);

		//convert area to region
		String iCountryCode = ConvertUtils.convertToMelberoCountryCode(recent);
		
		tPro.setCountryCode(iCountryCode);

		// Country comes from the first answer alone, while the region depends on both the first
		// and second answers.
		String iRegion = ConvertUtils.convertToMelberoRegionId(recent, area);
				
		tPro.setRegionId(iRegion);

		//convert gender
		Integer iGender = ConvertUtils.convertToMelberoGender(gender);

		tPro.setGender(iGender);
		
		//convert language
		String iLanguage = ConvertUtils.convertToMelberoLanguageId();
		
		tPro.setLanguage(iLanguage);
		
		return tPro;
	}
	
	
	
	/**
	 * DeviceIDを取得
	 * @return DeviceID
	 */
	public String getDeviceID() {
		// The first call reads ANDROID_ID and caches it under DEVICE_ID in default preferences
		// with a synchronous commit. Later calls return the cached value.
		Context context = getApplicationContext();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context); 
        String deviceId = pref.getString(DEVICE_ID, null);
        if (deviceId == null) {
        	deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        	PreferenceManager.getDefaultSharedPreferences(context).edit()
    			.putString(DEVICE_ID, deviceId)
    			.commit();
        }
        
        return deviceId;
	}
	
	private static final String DEVICE_ID = "DEVICE_ID";
	private static final String CAMPAIGN_CODE = "CAMPAIGN_CODE";
	
	/**
	 * Returns null when no campaign code is stored; nothing in this class writes CAMPAIGN_CODE.
	 */
	public String getCampaignCode() {

		Context context = getApplicationContext();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context); 
        String campaignCode = null;
        campaignCode = pref.getString(CAMPAIGN_CODE, null);
        
        return campaignCode;
	}
}

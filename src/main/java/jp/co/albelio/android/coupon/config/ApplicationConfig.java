package jp.co.albelio.android.coupon.config;

/**
 * サーバ設定
 * Each server's base URL is read from a Java system property, with the maker's URL as default.
 */
public class ApplicationConfig {

	/**
	 * クーポンAPIサーバ
	 */
	public static String getCouponServerUrl() {
		return System.getProperty("coupon.server", "https://coupon.couponapp.example");
	}

	/**
	 * アンケートAPIサーバ
	 */
	public static String getSurveyServerUrl() {
		return System.getProperty("survey.server", "https://survey.example");
	}

	/**
	 * Melbero SDKサーバ
	 */
	public static String getMelberoServerUrl() {
		return System.getProperty("melbero.server", "https://api.couponapp.example");
	}

	/**
	 * クーポン検索API
	 */
	public static String getCouponApiUrl() {
		return getCouponServerUrl() + "/api/coupon";
	}

	/**
	 * カテゴリ一覧API
	 */
	public static String getCategoryApiUrl() {
		return getCouponServerUrl() + "/api/category";
	}

	/**
	 * エリア一覧API
	 */
	public static String getAreaApiUrl() {
		return getCouponServerUrl() + "/api/area";
	}

	/**
	 * クーポン保持登録API
	 */
	public static String getCouponRegistUrl() {
		return getCouponServerUrl() + "/api/couponRegist";
	}

	/**
	 * 店舗詳細ログAPI
	 */
	public static String getShopLogApiUrl() {
		return getCouponServerUrl() + "/api/shopLog";
	}

	/**
	 * デバイスインストールAPI
	 */
	public static String registDeviceInstallApiUrl() {
		return getCouponServerUrl() + "/api/deviceInstall";
	}

	/**
	 * 電話予約ログAPI
	 */
	public static String getCouponCallApiUrl() {
		return getCouponServerUrl() + "/api/couponCall";
	}
}

package jp.co.albelio.android.coupon.util;

/**
 * Gender values returned by ConvertUtils.convertToMelberoGender and keys read from push payloads.
 * The static flag is shared across the process and returns to false when the process restarts.
 */
public class MelberoSettings {


	/**
	 * MELBERO 性別 パラメータ定数（男性）
	 */
	public static final Integer HIS_PARAM_GENDER_MALE = 1;

	/**
	 * MELBERO 性別 パラメータ定数（女性）
	 */
	public static final Integer HIS_PARAM_GENDER_FEMALE = 2;

	/**
	 * MELBERO Push通知　送られて来るパラメータ項目（アラート文）
	 */
	public static final String MELBERO_PUSH_PARAM_KEY_ALERT = "alert";

	/**
	 * MELBERO Push通知　送られて来るパラメータ項目（ID）
	 */
	public static final String MELBERO_PUSH_PARAM_KEY_NOTIFICATION_ID = "notification_id";

	/**
	 * MELBERO PUsh通知　送られて来るパラメータ項目（カスタムデータ）
	 */
	public static final String MELBERO_PUSH_PARAM_KEY_CUSTOM_DATA = "custom_data";

	/**
	 * MELBERO Push通知　送られて来るパラメータ項目（子情報のコード：クーポンID入り）
	 */
	public static final String MELBERO_PUSH_PARAM_KEY_COUPON_ID = "coupon_id";

	/**
	 * MELBERO Push通知　送られて来るパラメータ項目（子情報のコード：店舗入り）
	 */
	public static final String MELBERO_PUSH_PARAM_KEY_SHOP_ID = "shop_id";

	/**
	 * MELBERO Push通知　送られて来るパラメータ項目（子情報のコード：言語入り）
	 */
	public static final String MELBERO_PUSH_PARAM_KEY_LANGUAGE_ID = "language_id";

	/**
	 * MELBERO Push通知 　内部制御用のフラグ
	 */
	public static boolean bReqDownloadByMelberoNotifyFlg = false;
}

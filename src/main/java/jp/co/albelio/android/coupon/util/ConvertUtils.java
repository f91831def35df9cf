package jp.co.albelio.android.coupon.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Static converters from the app's age, gender, country and region codes into the values sent
 * onward, plus a string-to-date helper.
 */
public class ConvertUtils {

	/* ****************************************************************************/
	/* 定数 */
	/* ****************************************************************************/
	/**
	 * 日付フォーマット文字列
	 */
	private static String DATE_PATTERN = "yyyy MM/dd HH:mm";

	/**
	 * HIS-AP 国コード パラメータ定数
	 */
	private static String HIS_PARAM_COUNTRY_CODE_JPN = "1";

	/**
	 * HIS-AP 年齢 パラメータ定数（ １０歳未満）
	 */
	private static String HIS_PARAM_AGE_10_LESS = "1";

	/**
	 * HIS-AP 年齢 パラメータ定数（１０歳代）
	 */
	private static String HIS_PARAM_AGE_10S = "2";

	/**
	 * HIS-AP 年齢 パラメータ定数（２０歳代）
	 */
	private static String HIS_PARAM_AGE_20S = "3";

	/**
	 * HIS-AP 年齢 パラメータ定数（３０歳代）
	 */
	private static String HIS_PARAM_AGE_30S = "4";

	/**
	 * HIS-AP 年齢 パラメータ定数（４０歳代）
	 */
	private static String HIS_PARAM_AGE_40S = "5";

	/**
	 * HIS-AP 年齢 パラメータ定数（５０歳代）
	 */
	private static String HIS_PARAM_AGE_50S = "6";

	/**
	 * HIS-AP 年齢 パラメータ定数（６０歳以上）
	 */
	private static String HIS_PARAM_AGE_60_OVER = "7";

	/**
	 * HIS-AP 性別 パラメータ定数（男性）
	 */
	private static String HIS_PARAM_GENDER_MALE = "1";

	/**
	 * HIS-AP 性別 パラメータ定数（女性）
	 */
	private static String HIS_PARAM_GENDER_FEMALE = "2";

	/**
	 * MELBERO 国コード 送信パラメータ定数（日本）
	 */
	private static String MELBERO_PARAM_COUNTRY_CODE_JPN = "JPN";

	/**
	 * MELBERO 国コード 送信パラメータ定数（日本以外）
	 */
	private static String MELBERO_PARAM_COUNTRY_CODE_NOT_JPN = "0";

	/**
	 * MELBERO 地域ID 送信パラメータ定数（日本以外）
	 */
	private static String MELBERO_PARAM_REGION_ID_NOT_JPN = "0";

	/**
	 * MELBERO 言語ID 送信パラメータ定数（日本）
	 */
	private static String MELBERO_PARAM_LANGUAGE_ID_JA = "ja";

	/**
	 * MELBERO 言語ID 送信パラメータ定数（日本以外）
	 */
	private static String MELBERO_PARAM_LANGUAGE_ID_EN = "en";

	/**
	 * 文字列から日付に変換
	 *
	 * @param  String  日付文字列
	 * @return Date    日付
	 */
	public static Date convertStringToDate(String dateStr) {

		SimpleDateFormat sdf = null;
		Date date = null;

		// A new formatter is built per call because SimpleDateFormat is not thread-safe. Text that
		// does not match DATE_PATTERN returns null rather than throwing.
		sdf = new SimpleDateFormat(DATE_PATTERN);

		try {
			// 日付（指定の文字列）
			date = sdf.parse(dateStr);

		} catch (ParseException e) {
		}

		return date;
	}

	/**
	 * HIS-AP 年齢フォーマットから TAMECCO年齢項目に変換する
	 *
	 * @param String  年齢（string）
	 * @return Date   年齢（Date）
	 */
	public static Date convertToMelberoAge(String age) {

		Date retVal = null;

		// Each age band maps to a fixed age inside it: "1" (under 10) to 5, "2" to 15, and so on
		// up to "7" (60 and over) to 65. Unknown codes return null. A null age throws
		// NullPointerException here.
		if (age.equals(HIS_PARAM_AGE_10_LESS)) {
			retVal = convertToMelberoBirthdayFormat(5);

		} else if (age.equals(HIS_PARAM_AGE_10S)) {
			retVal = convertToMelberoBirthdayFormat(15);

		} else if (age.equals(HIS_PARAM_AGE_20S)) {
			retVal = convertToMelberoBirthdayFormat(25);

		} else if (age.equals(HIS_PARAM_AGE_30S)) {
			retVal = convertToMelberoBirthdayFormat(35);

		} else if (age.equals(HIS_PARAM_AGE_40S)) {
			retVal = convertToMelberoBirthdayFormat(45);

		} else if (age.equals(HIS_PARAM_AGE_50S)) {
			retVal = convertToMelberoBirthdayFormat(55);

		} else if (age.equals(HIS_PARAM_AGE_60_OVER)) {
			retVal = convertToMelberoBirthdayFormat(65);
		}

		return retVal;
	}

	/**
	 * HIS-AP 性別フォーマットから TAMECCO性別項目に変換する
	 *
	 * @param String   性別（string）
	 * @return Integer 性別（int）
	 */
	public static Integer convertToMelberoGender(String gender) {

		// A null or unrecognised gender gives null, not a default value.
		if (gender != null) {
			if (gender.equals(HIS_PARAM_GENDER_MALE)) {
				return MelberoSettings.HIS_PARAM_GENDER_MALE;

			} else if (gender.equals(HIS_PARAM_GENDER_FEMALE)) {
				return MelberoSettings.HIS_PARAM_GENDER_FEMALE;

			}
		}

		return null;
	}

	/**
	 * HIS-AP 国コードから TAMECCO国コードに変換する
	 *
	 * @param countryCode
	 * @return TAMECCO国コード
	 */
	public static String convertToMelberoCountryCode(String countryCode) {
		// Only "1" counts as Japan. Null and every other code give the non-Japan code.
		if (countryCode != null && countryCode.equals(HIS_PARAM_COUNTRY_CODE_JPN)) {
			return MELBERO_PARAM_COUNTRY_CODE_JPN;
		} else {
			return MELBERO_PARAM_COUNTRY_CODE_NOT_JPN;
		}
	}

	/**
	 * HIS-AP 地域IDから TAMECCO地域IDに変換する（日本以外は固定値）
	 *
	 * @param countryCode
	 * @param regionId
	 * @return TAMECCO地域ID
	 */
	public static String convertToMelberoRegionId(String countryCode, String regionId) {
		// The region ID is passed through only for Japan with a non-null region. Otherwise it is
		// the fixed non-Japan value.
		if (countryCode == null || regionId == null || !countryCode.equals(HIS_PARAM_COUNTRY_CODE_JPN)) {
			return MELBERO_PARAM_REGION_ID_NOT_JPN;
		} else {
			return regionId;
		}
	}

	/**
	 * 端末の言語設定から TAMECCO言語IDを取得する
	 *
	 * @return TAMECCO言語ID
	 */
	public static String convertToMelberoLanguageId() {

		Locale locale = Locale.getDefault();
		String melberoLang = null;

		// Only a device language of "ja" maps to Japanese. Every other language falls back to
		// "en".
		if (locale.getLanguage().equals("ja")) {
			melberoLang = MELBERO_PARAM_LANGUAGE_ID_JA;
		} else {
			melberoLang = MELBERO_PARAM_LANGUAGE_ID_EN;
		}

		return melberoLang;
	}

	/**
	 * 誕生日設定用フォーマットに変換
	 *
	 * @param inParam 変換元のパラメータ
	 */
	private static Date convertToMelberoBirthdayFormat(int inParam) {

		// 現在の日時を取得
		Date date = new Date(System.currentTimeMillis());
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		Integer intYear = calendar.get(Calendar.YEAR);

		// 年の引数を減らす、月と日は 1月1日に固定
		intYear -= inParam;
		// Calendar months are zero-based, so 0 is January. The birthday becomes January 1, 00:00
		// of (current year minus inParam). Example: inParam 25 gives January 1 of the year 25
		// years back.
		calendar.set(intYear, 0, 1, 0, 0, 0);
		// set(...) leaves milliseconds from the current time in place. Formatting with
		// DATE_PATTERN and parsing it back drops them, so the result has no second or millisecond
		// part.
		String strBirthday = new SimpleDateFormat(DATE_PATTERN).format(calendar.getTime());

		// Stringから日付に変換
		return ConvertUtils.convertStringToDate(strBirthday);
	}
}

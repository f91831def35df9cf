/*
 * Picks the API language code from the device's default locale. For example, "fr" gives "en".
 */
package jp.co.albelio.android.coupon.util;

import java.util.Locale;

/**
 * ロケールのヘルパー
 */
public class LocaleUtil {

	/**
	 * 端末のロケールに対応するAPIの言語コード（日本語は"ja"、それ以外は"en"）
	 */
	public static String getApiLcaleCode() {
		return Locale.getDefault().getLanguage().equals("ja") ? "ja" : "en";
	}
}

/*
 * Writes exceptions to the Android error log under the tag "coupon", with their stack trace.
 */
package jp.co.albelio.android.coupon.util;

import android.util.Log;

/**
 * ログのヘルパー
 */
public class LogUtil {

	private static final String TAG = "coupon";

	/**
	 * 例外をエラーログに出力する
	 */
	public static void e(Throwable e) {
		Log.e(TAG, e.toString(), e);
	}
}

/*
 * Joins lists with a separator and tests strings for null or empty.
 */
package jp.co.albelio.android.coupon.util;

import java.util.List;

/**
 * 文字列のヘルパー
 */
public class StringUtils {

	/**
	 * 要素を区切り文字でつなぐ
	 */
	public static String join(List<String> list, String separator) {
		StringBuilder sb = new StringBuilder();
		for (String s : list) {
			// The check uses the built length, not the element index. So ["a","b"] with "," gives
			// "a,b", but ["","b"] gives "b".
			if (sb.length() > 0) {
				sb.append(separator);
			}
			sb.append(s);
		}
		return sb.toString();
	}

	/**
	 * nullまたは空文字かどうか
	 */
	public static boolean isEmpty(String s) {
		// A null string counts as empty, so callers need no separate null check.
		return s == null || s.length() == 0;
	}

	/**
	 * nullでも空文字でもないかどうか
	 */
	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}
}

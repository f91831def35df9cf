/*
 * Reads the API's XML into lists of DTOs by reflection. Depth 1 is the root, each element at depth
 * 2 starts a new item, and each element at depth 3 sets a field. For example,
 * <r><c><name>A</name></c></r> yields one item whose name field is "A". parseCoupon also stamps
 * every coupon with the time of receipt.
 */
package jp.co.albelio.android.coupon.parser;

import android.util.Xml;

import org.apache.http.HttpResponse;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import jp.co.albelio.android.coupon.dto.ApiAreaDto;
import jp.co.albelio.android.coupon.dto.ApiCategoryDto;
import jp.co.albelio.android.coupon.dto.CouponInfoDto;

/**
 * APIのXMLを読む
 * The root holds one element per item, and each child element of an item sets the public String
 * field of the same name. A child with no such field throws NoSuchFieldException.
 */
public class ApiParser {

	/**
	 * クーポン検索結果を読み、受信時刻を設定する
	 */
	public static List<CouponInfoDto> parseCoupon(HttpResponse response) throws IOException, XmlPullParserException, IllegalArgumentException, IllegalAccessException, SecurityException, NoSuchFieldException {
		// The time is taken once, before parsing, so every coupon in one response gets the same
		// value.
		String receivedTime = String.valueOf(System.currentTimeMillis());
		List<CouponInfoDto> couponList = parse(response.getEntity().getContent(), CouponInfoDto.class, CouponInfoDto::new);
		for (CouponInfoDto coupon : couponList) {
			coupon.receivedTime = receivedTime;
		}
		return couponList;
	}

	/**
	 * カテゴリ一覧を読む
	 */
	public static List<ApiCategoryDto> parseCategory(HttpResponse response) throws IOException, XmlPullParserException, IllegalAccessException, NoSuchFieldException {
		return parse(response.getEntity().getContent(), ApiCategoryDto.class, ApiCategoryDto::new);
	}

	/**
	 * エリア一覧を読む
	 */
	public static List<ApiAreaDto> parseArea(HttpResponse response) throws IOException, XmlPullParserException, IllegalAccessException, NoSuchFieldException {
		return parse(response.getEntity().getContent(), ApiAreaDto.class, ApiAreaDto::new);
	}

	private static <T> List<T> parse(InputStream in, Class<T> type, Supplier<T> factory) throws IOException, XmlPullParserException, IllegalAccessException, NoSuchFieldException {
		List<T> list = new ArrayList<T>();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			T item = null;
			// Stops at END_DOCUMENT. Only START_TAG events do work, and text and end tags are
			// skipped.
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event != XmlPullParser.START_TAG) {
					continue;
				}
				if (parser.getDepth() == 2) {
					item = factory.get();
					list.add(item);
				} else if (parser.getDepth() == 3 && item != null) {
					// nextText reads the element's text and moves to its END_TAG. Nested markup
					// inside a field element makes it throw XmlPullParserException.
					type.getField(parser.getName()).set(item, parser.nextText());
				}
			}
		} finally {
			// The stream closes even when parsing or a reflective set throws.
			in.close();
		}
		return list;
	}
}

/*
 * Fetches coupon and shop images over HTTP and reads or deletes the copies saved in app-private
 * files. URL lookups go through a static HashMap, and every access to it holds the class lock.
 * Small and middle images each prefer the coupon's URL and fall back to the shop's. Saved file
 * names are built from the couponId.
 */
package jp.co.albelio.android.coupon.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import jp.co.albelio.android.coupon.dto.CouponInfoDto;
import jp.co.albelio.android.coupon.util.LogUtil;
import jp.co.albelio.android.coupon.util.StringUtils;

/**
 * クーポン画像の取得と保存
 * Downloaded images are kept in memory by URL, so each URL is fetched once per process.
 */
public class ImageService {

	/**
	 * Shared by all callers on any thread, and guarded by ImageService.class.
	 */
	private static final Map<String, Bitmap> cache = new HashMap<String, Bitmap>();

	/**
	 * 画像[小]のURL（クーポン画像、なければ店舗画像）
	 */
	private static String getSmallImageUrl(CouponInfoDto coupon) {
		// An empty coupon thumbnail URL counts as missing, like null.
		return StringUtils.isNotEmpty(coupon.couponImageThumb) ? coupon.couponImageThumb : coupon.shopImageThumb;
	}

	/**
	 * 画像[中]のURL（クーポン画像、なければ店舗画像）
	 */
	private static String getMiddleImageUrl(CouponInfoDto coupon) {
		return StringUtils.isNotEmpty(coupon.couponImageMiddle) ? coupon.couponImageMiddle : coupon.shopImageMiddle;
	}

	/**
	 * Synchronized on the class, the same lock getImage uses for put.
	 */
	private static synchronized Bitmap getCache(String url) {
		return url == null ? null : cache.get(url);
	}

	public static Bitmap getSmallImageCache(CouponInfoDto coupon) {
		return getCache(getSmallImageUrl(coupon));
	}

	public static Bitmap getMiddleImageCache(CouponInfoDto coupon) {
		return getCache(getMiddleImageUrl(coupon));
	}

	public static Bitmap getSmallImage(CouponInfoDto coupon) {
		return getImage(getSmallImageUrl(coupon));
	}

	public static Bitmap getMiddleImage(CouponInfoDto coupon) {
		return getImage(getMiddleImageUrl(coupon));
	}

	/**
	 * URLの画像を取得する（キャッシュがあればそれを返す）。取得できなければnull
	 */
	public static Bitmap getImage(String url) {
		// Empty or null URLs return null before any cache lookup or network call.
		if (StringUtils.isEmpty(url)) {
			return null;
		}
		Bitmap image = getCache(url);
		if (image != null) {
			return image;
		}
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Connecting and reading each time out after 5000 ms, and an IOException follows.
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			InputStream in = conn.getInputStream();
			// decodeStream returns null for data it cannot decode.
			image = BitmapFactory.decodeStream(in);
			in.close();
		} catch (IOException e) {
			// Network errors are logged, not thrown, so callers see only a null result.
			LogUtil.e(e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		// Only a decoded bitmap is cached. A failed URL is tried again on the next call.
		if (image != null) {
			synchronized (ImageService.class) {
				cache.put(url, image);
			}
		}
		return image;
	}

	public static String getSmallImageFileName(CouponInfoDto coupon) {
		// A null couponId gives "null_s.jpg".
		return coupon.couponId + "_s.jpg";
	}

	public static String getMiddleImageFileName(CouponInfoDto coupon) {
		return coupon.couponId + "_m.jpg";
	}

	/**
	 * 保存済みの画像[中]を読む。なければnull
	 */
	public static Bitmap getMiddleImageFile(Context context, CouponInfoDto coupon) {
		try {
			InputStream in = context.openFileInput(getMiddleImageFileName(coupon));
			Bitmap image = BitmapFactory.decodeStream(in);
			in.close();
			return image;
		} catch (FileNotFoundException e) {
			// A missing saved file is a normal case and returns null without logging.
			return null;
		} catch (IOException e) {
			LogUtil.e(e);
			return null;
		}
	}

	/**
	 * 保存済みの画像[小][中]を削除する
	 */
	public static void deleteCouponImageSet(Context context, CouponInfoDto coupon) {
		// deleteFile returns false for a missing file, so deleting an absent set is harmless.
		context.deleteFile(getSmallImageFileName(coupon));
		context.deleteFile(getMiddleImageFileName(coupon));
	}
}

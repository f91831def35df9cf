/*
 * Carries one shop-and-coupon record as public String fields. Instances come from the API parser
 * via the no-argument constructor, or from a database Cursor, and go back out as ContentValues or
 * through a Parcel. Every conversion walks the same reflective list of non-static public fields. A
 * field added here therefore flows through all of them with no further code.
 */
package jp.co.albelio.android.coupon.dto;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * 店舗とそのクーポンの情報
 * Every instance field is a public String: the coupons table has one text column of each, and the
 * API's element names are the field names.
 */
public class CouponInfoDto implements Parcelable {

	/** Bundleのキー */
	public static final String PARAM_NAME = "CouponInfoDto";

	/** 店舗ID */
	public String id;
	/** 店舗名 */
	public String name;
	/** 店舗名2 */
	public String name2;
	/** カテゴリID */
	public String categoryId;
	/** カテゴリ名 */
	public String categoryName;
	/** 緯度 */
	public String lat;
	/** 経度 */
	public String lon;
	/** 住所 */
	public String address;
	/** アクセス */
	public String access;
	/** 電話番号 */
	public String tel;
	/** FAX番号 */
	public String fax;
	/** 営業時間 */
	public String businessHours;
	/** 定休日 */
	public String holiday;
	/** 料金 */
	public String rate;
	/** Webサイト */
	public String web;
	/** コメント */
	public String comment;
	/** 求人情報 */
	public String jobOffer;
	/** 店舗画像[小] */
	public String shopImageThumb;
	/** 店舗画像[中] */
	public String shopImageMiddle;
	/** クーポンID */
	public String couponId;
	/** クーポンコード */
	public String couponCode;
	/** クーポンタイトル */
	public String couponTitle;
	/** クーポンタイトル2 */
	public String couponTitle2;
	/** クーポン内容 */
	public String couponContent;
	/** クーポン内容2 */
	public String couponContent2;
	/** 表示種別: 0=タイトル, 1=割引額, 2=割引率 */
	public String couponDisplayType;
	/** 割引額 */
	public String couponDiscountAmount;
	/** 割引率 */
	public String couponDiscountPercent;
	/** ダウンロード種別 */
	public String couponDLType;
	/** タイムセール */
	public String couponTimesale;
	/** 残り枚数 */
	public String couponRemainCount;
	/** 発行枚数 */
	public String couponTicketingCount;
	/** ダウンロード数 */
	public String couponDownloadCount;
	/** 掲載開始日時 */
	public String couponStartDate;
	/** 有効期限 */
	public String couponExpireDate;
	/** 残り時間（秒） */
	public String couponRemainTime;
	/** 開始までの時間（秒） */
	public String couponPrepareTime;
	/** パンフレットクーポン */
	public String couponPamphlet;
	/** プリント依頼 */
	public String couponPrintRequest;
	/** 会員アプリ限定 */
	public String couponMembersAppLimited;
	/** クーポン画像[小] */
	public String couponImageThumb;
	/** クーポン画像[中]1 */
	public String couponImageMiddle;
	/** クーポン画像キャプション1 */
	public String couponImageCaption;
	/** クーポン画像[中]2 */
	public String couponImageMiddle2;
	/** クーポン画像キャプション2 */
	public String couponImageCaption2;
	/** クーポン画像[中]3 */
	public String couponImageMiddle3;
	/** クーポン画像キャプション3 */
	public String couponImageCaption3;
	/** クーポン画像[中]4 */
	public String couponImageMiddle4;
	/** クーポン画像キャプション4 */
	public String couponImageCaption4;
	/** 外部リンク文言1 */
	public String externalLinkText1;
	/** 外部リンクURL1 */
	public String externalLinkUrl1;
	/** 外部リンク文言2 */
	public String externalLinkText2;
	/** 外部リンクURL2 */
	public String externalLinkUrl2;
	/** 外部リンク文言3 */
	public String externalLinkText3;
	/** 外部リンクURL3 */
	public String externalLinkUrl3;
	/** 外部リンク文言4 */
	public String externalLinkText4;
	/** 外部リンクURL4 */
	public String externalLinkUrl4;
	/** 外部リンク文言5 */
	public String externalLinkText5;
	/** 外部リンクURL5 */
	public String externalLinkUrl5;
	/** 受信日時（ミリ秒） */
	public String receivedTime;
	/** 端末時刻での有効期限 */
	public String localExpireDate;
	/** 端末時刻での開始日時 */
	public String localStartDate;

	/**
	 * Used by ApiParser through CouponInfoDto::new. All fields start null.
	 */
	public CouponInfoDto() {
	}

	/**
	 * カーソルの現在行から、列名と同じ名前のフィールドを設定する
	 */
	public CouponInfoDto(Cursor c) throws IllegalArgumentException, IllegalAccessException {
		for (Field f : getInstanceFields()) {
			// getColumnIndex gives -1 for a missing column, and that field then stays null, so a
			// query may select just some columns.
			int index = c.getColumnIndex(f.getName());
			if (index >= 0) {
				f.set(this, c.getString(index));
			}
		}
	}

	/**
	 * Reads one string per field, in the order getInstanceFields yields them. writeToParcel writes
	 * in that same order, and reading out of step would put values in the wrong fields.
	 */
	private CouponInfoDto(Parcel in) {
		try {
			for (Field f : getInstanceFields()) {
				f.set(this, in.readString());
			}
		} catch (IllegalAccessException e) {
			// IllegalAccessException is wrapped unchecked so that the Parcelable signatures need
			// no throws clause.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * getFields returns only public fields, inherited ones included. Dropping statics leaves out
	 * PARAM_NAME and CREATOR, so just the data fields remain.
	 */
	private static Field[] getInstanceFields() {
		List<Field> list = new ArrayList<Field>();
		for (Field f : CouponInfoDto.class.getFields()) {
			if (!Modifier.isStatic(f.getModifiers())) {
				list.add(f);
			}
		}
		return list.toArray(new Field[list.size()]);
	}

	/**
	 * 緯度（マイクロ度）
	 */
	public int getLatitude() {
		// For example, lat "35.6812" gives 35681200. A null or non-numeric lat throws from
		// Double.parseDouble.
		return (int) Math.round(Double.parseDouble(lat) * 1E6);
	}

	/**
	 * 経度（マイクロ度）
	 */
	public int getLongitude() {
		// Same conversion as getLatitude, for the longitude.
		return (int) Math.round(Double.parseDouble(lon) * 1E6);
	}

	/**
	 * 保存クーポンテーブルに入れる値（フィールド名を列名とする）
	 */
	public ContentValues toCouponSaveValues() {
		ContentValues values = new ContentValues();
		try {
			for (Field f : getInstanceFields()) {
				// A null field is put as a null value, so every field name is present as a key.
				values.put(f.getName(), (String) f.get(this));
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return values;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		try {
			for (Field f : getInstanceFields()) {
				// writeString accepts null, so unset fields survive the round trip as null.
				dest.writeString((String) f.get(this));
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Required by Parcelable so the system can rebuild instances from a Parcel.
	 */
	public static final Parcelable.Creator<CouponInfoDto> CREATOR = new Parcelable.Creator<CouponInfoDto>() {
		@Override
		public CouponInfoDto createFromParcel(Parcel in) {
			return new CouponInfoDto(in);
		}

		@Override
		public CouponInfoDto[] newArray(int size) {
			return new CouponInfoDto[size];
		}
	};
}

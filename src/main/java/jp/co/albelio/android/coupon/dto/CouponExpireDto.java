package jp.co.albelio.android.coupon.dto;

/**
 * 利用可能期限の表示情報
 */
public class CouponExpireDto {
	/** ラベル */
	public String label;
	/** 値 */
	public String value;
}

package jp.co.albelio.android.coupon.dto;

/**
 * エリア情報
 */
public class ApiAreaDto {
	/** エリアID */
	public String id;
	/** エリア名 */
	public String name;
	/** 中心の緯度 */
	public String lat;
	/** 中心の経度 */
	public String lon;
}

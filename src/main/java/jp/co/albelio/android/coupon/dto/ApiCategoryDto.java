package jp.co.albelio.android.coupon.dto;

/**
 * カテゴリ情報
 */
public class ApiCategoryDto {
	/** カテゴリコード */
	public String id;
	/** カテゴリ名 */
	public String name;
}

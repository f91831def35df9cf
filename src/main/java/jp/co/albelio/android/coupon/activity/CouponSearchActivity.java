package jp.co.albelio.android.coupon.activity;

/**
 * クーポン検索画面（地図・リスト）
 * The search screens implement it; AppBean.lastCouponSearchActivity holds the last one shown.
 */
public interface CouponSearchActivity {
}

/*
 * Sends a shop-detail view log for the first coupon passed, off the UI thread, through
 * ApiCouponService.
 */
package jp.co.albelio.android.coupon.task;

import android.os.AsyncTask;

import jp.co.albelio.android.coupon.dto.CouponInfoDto;
import jp.co.albelio.android.coupon.service.ApiCouponService;

/**
 * 店舗詳細の表示ログを送信する．
 */
public class ShopDetailLogTask extends AsyncTask<CouponInfoDto, Void, Integer> {

    @Override
    protected Integer doInBackground(CouponInfoDto... params) {
        return ApiCouponService.logShopDetail(params[0]);
    }
}

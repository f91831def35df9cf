package jp.co.albelio.android.coupon.task;

import android.os.AsyncTask;

import jp.co.albelio.android.coupon.service.ApiCouponService;

/**
 * クーポンの電話予約情報を送信する．
 */
public class CouponCallTask extends AsyncTask<String, Void, Integer>{

    @Override
    protected Integer doInBackground(String... params) {
        // Expects four strings in this order: device ID, shop ID, coupon ID, phone number.
        String deviceId = params[0];
        String shopId = params[1];
        String couponId = params[2];
        String tel = params[3];
        // The service's result code is returned, but onPostExecute does nothing with it.
        int rep = ApiCouponService.registCouponCall(deviceId, couponId, shopId, tel);
        
        return rep;
    }

    @Override
    protected void onPostExecute(Integer result) {
        
    }

}

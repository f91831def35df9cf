/*
 * Sends a coupon release request in the background. doInBackground casts the params to a
 * CouponInfoDto, a device ID and a campaign code, in that order. It then calls
 * ApiCouponService.registCoupon with REGIST_TYPE_RELEASE and returns the code, which onPostExecute
 * leaves unused.
 */
package jp.co.albelio.android.coupon.task;

import android.os.AsyncTask;

import jp.co.albelio.android.coupon.dto.CouponInfoDto;
import jp.co.albelio.android.coupon.service.ApiCouponService;

/**
 * クーポン保持解除
 */
public class CouponReleaseTask extends AsyncTask<Object, Integer, Integer>{

    @Override
    protected Integer doInBackground(Object... params) {
        CouponInfoDto coupon = (CouponInfoDto)params[0];
        String deviceId = (String)params[1];
        String campaignCode = (String)params[2];
        int rep = 0;
        
        rep = ApiCouponService.registCoupon(coupon,
                ApiCouponService.REGIST_TYPE_RELEASE,
                deviceId,
                campaignCode);
        
        return rep;
    }

    @Override
    protected void onPostExecute(Integer result) {
        
    }

}

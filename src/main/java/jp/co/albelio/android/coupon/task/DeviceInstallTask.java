/*
 * Registers the device in the background. doInBackground reads the device ID, device type and
 * campaign code from params in that order and passes them to ApiCouponService.deviceInstall. It
 * returns the resulting code, which onPostExecute ignores.
 */
package jp.co.albelio.android.coupon.task;

import android.os.AsyncTask;

import jp.co.albelio.android.coupon.service.ApiCouponService;

/**
 * ユーザIDを登録する．
 */
public class DeviceInstallTask extends AsyncTask<String, Void, Integer>{

    @Override
    protected Integer doInBackground(String... params) {
        String deviceId = params[0];
        String deviceType = params[1];
        String campaignCode = params[2]; // キャンペーンコード
        
        int res = ApiCouponService.deviceInstall(deviceId, deviceType, campaignCode);
        
        return res;
    }

    @Override
    protected void onPostExecute(Integer s) {
    }

}

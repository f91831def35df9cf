/*
 * Loads the coupon list for the coupon list screen. onPreExecute shows an indeterminate progress
 * dialog, and doInBackground asks ApiCouponService.getCouponList for the URI in params[0].
 * onPostExecute runs on the UI thread, dismisses the dialog, and either passes the list to the
 * activity or shows the API error.
 */
package jp.co.albelio.android.coupon.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.util.List;

import jp.co.albelio.android.coupon.R;
import jp.co.albelio.android.coupon.activity.CouponListActivity;
import jp.co.albelio.android.coupon.dto.CouponInfoDto;
import jp.co.albelio.android.coupon.service.ApiCouponService;
import jp.co.albelio.android.coupon.util.ErrorHandler;

/**
 * クーポン一覧を取得する．
 */
public class CouponListDownloadTask extends AsyncTask<String, Integer, List<CouponInfoDto>>{

    public CouponListActivity activity;
    public ProgressDialog dialog = null;
    
    public CouponListDownloadTask(CouponListActivity activity){
        super();
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        dialog = new ProgressDialog(activity);
        dialog.setMessage(activity.getString(R.string.msg_dowiloading_data));
        dialog.setIndeterminate(true);
        dialog.show();
    }

    @Override
    protected List<CouponInfoDto> doInBackground(String... params) {
        List<CouponInfoDto> couponList = null;
        try {
            // A thrown Exception leaves couponList null, which is the only failure signal
            // onPostExecute sees. An empty but non-null list counts as success.
            couponList = ApiCouponService.getCouponList(params[0]);
            
        } catch (Exception e) {
        }
        return couponList;
    }

    @Override
    protected void onPostExecute(List<CouponInfoDto> couponList) {
        if (couponList != null) {
            activity.applyResults(couponList);
            dialog.dismiss();
        } else {
            if(dialog.isShowing()){
                dialog.dismiss();
            }
            ErrorHandler.showApiError(activity);
        }

    }
}

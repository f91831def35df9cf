/*
 * Loads coupons for the map screen in three steps. onPreExecute shows a progress dialog, and
 * doInBackground calls ApiCouponService.getCouponList(params[0]). onPostExecute then either hands
 * the list to the activity or shows an API error.
 */
package jp.co.albelio.android.coupon.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.util.List;

import jp.co.albelio.android.coupon.R;
import jp.co.albelio.android.coupon.activity.CouponMapActivity;
import jp.co.albelio.android.coupon.dto.CouponInfoDto;
import jp.co.albelio.android.coupon.service.ApiCouponService;
import jp.co.albelio.android.coupon.util.ErrorHandler;

/**
 * クーポン一覧を取得する．
 */
public class CouponMapDownloadTask extends AsyncTask<String, Integer, List<CouponInfoDto>>{

    public CouponMapActivity activity;
    /** 進捗状態を表示する */
    public ProgressDialog dialog = null;
    
    public CouponMapDownloadTask(CouponMapActivity activity){
        super();
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        dialog = new ProgressDialog(activity);
        dialog.setMessage(activity.getString(R.string.msg_dowiloading_data));
        dialog.setIndeterminate(true);
        // The dialog is shown only while the activity is not finishing, because showing a dialog
        // on a finishing activity can throw a window error. When the show is skipped, isShowing
        // stays false and the error branch skips the dismiss.
        if(!activity.isFinishing()){
            dialog.show();
        }
    }

    @Override
    protected List<CouponInfoDto> doInBackground(String... params) {
        List<CouponInfoDto> couponList = null;
        try {
            // An Exception here leaves couponList null. That null sends onPostExecute to the error
            // branch.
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

/*
 * Fetches one coupon for the shop detail screen on a background thread. onPreExecute shows a
 * progress dialog and keeps it in mProgressDialog for onPostExecute to dismiss. doInBackground
 * chooses one of two ApiCouponService.getCopuon overloads based on the static
 * MelberoSettings.bReqDownloadByMelberoNotifyFlg. It clears that flag, so the flag affects only
 * one download. onPostExecute applies the coupon, or shows the API error.
 */
package jp.co.albelio.android.coupon.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import jp.co.albelio.android.coupon.R;
import jp.co.albelio.android.coupon.activity.ShopDetailActivity;
import jp.co.albelio.android.coupon.dto.CouponInfoDto;
import jp.co.albelio.android.coupon.service.ApiCouponService;
import jp.co.albelio.android.coupon.util.ErrorHandler;
import jp.co.albelio.android.coupon.util.MelberoSettings;

/**
 * クーポンを取得する．
 *
 */
public class CouponDownloadTask extends AsyncTask<String, Integer, CouponInfoDto>{

    private ProgressDialog mProgressDialog = null;

    // 画面コンテキスト
    private ShopDetailActivity mActivity;

    // コンストラクタ
    public CouponDownloadTask(ShopDetailActivity nActivity){
        super();
        this.mActivity = nActivity;
    }


    @Override
    protected void onPreExecute()
    {
    	// 進捗状態を表示する
    	ProgressDialog lProgressDialog = new ProgressDialog(mActivity);
    	lProgressDialog.setMessage(mActivity.getString(R.string.msg_dowiloading_data));
    	lProgressDialog.setIndeterminate(true);
    	lProgressDialog.show();

    	// プログレスダイアログ
        mProgressDialog = lProgressDialog;
    }

    @Override
    protected CouponInfoDto doInBackground(String... params) {
        CouponInfoDto lCoupon = null;
        try {
        	// クーポン取得
        	if(MelberoSettings.bReqDownloadByMelberoNotifyFlg){
        		// フラグをリセット
        		MelberoSettings.bReqDownloadByMelberoNotifyFlg = false;
        		// tameccoからの直接URLアクセス
        		lCoupon = ApiCouponService.getCopuon(params[0],params[1]);

        	} else {
        		lCoupon = ApiCouponService.getCopuon(params[0]);
        	}
        } catch (Exception e) {
        }
        return lCoupon;
    }

    @Override
    protected void onPostExecute(CouponInfoDto nCoupon) {
        // A null coupon is applied too: the screen then offers the way back to the map.
        if (nCoupon != null) {
            mActivity.applyResults(nCoupon);
            mProgressDialog.dismiss();
        } else {
            if(mProgressDialog.isShowing()){
            	mProgressDialog.dismiss();
            }
            ErrorHandler.showApiError(mActivity);
            mActivity.applyResults(nCoupon);
        }
    }
}

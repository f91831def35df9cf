/*
 * Fetches the area list off the UI thread and hands it to the area screen. onPreExecute shows an
 * indeterminate progress dialog, doInBackground calls ApiAreaService with the URI passed as the
 * first execute argument, and onPostExecute, back on the UI thread, either applies the list or
 * shows the API error. On success the list is also stored in the activity's appBean. The dialog
 * field is created in onPreExecute, and onPostExecute relies on that order.
 */
package jp.co.albelio.android.coupon.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.util.List;

import jp.co.albelio.android.coupon.R;
import jp.co.albelio.android.coupon.activity.AreaListActivity;
import jp.co.albelio.android.coupon.dto.ApiAreaDto;
import jp.co.albelio.android.coupon.service.ApiAreaService;
import jp.co.albelio.android.coupon.util.ErrorHandler;

/**
 * エリア一覧を取得する．
 */
public class AreaListDownloadTask extends AsyncTask<String, Integer, List<ApiAreaDto>>{

    // 画面コンテキスト
    private AreaListActivity activity;
    
    public AreaListDownloadTask(AreaListActivity activity){
        super();
        this.activity = activity;
    }

    /** 進捗状態を表示する */
    public ProgressDialog dialog;

    @Override
    protected void onPreExecute() {
        dialog = new ProgressDialog(activity);
        dialog.setMessage(activity.getString(R.string.msg_dowiloading_data));
        dialog.setIndeterminate(true);
        dialog.show();
    }

    @Override
    protected List<ApiAreaDto> doInBackground(String... params) {
        String uri = params[0];
        List<ApiAreaDto> areaList = null;
        try {
            // Any Throwable from the service leaves areaList null, which onPostExecute treats as
            // failure.
            areaList = ApiAreaService.getAreaList(uri);
        } catch (Throwable e) {
        }
        return areaList;
    }

    @Override
    protected void onPostExecute(List<ApiAreaDto> areaList) {
        if (areaList != null) {
            // The screen gets the list first, and then appBean keeps the same list.
            activity.applyResults(areaList);
            activity.appBean.setAreaList(areaList);
            
            dialog.dismiss();
        } else {
            if(dialog.isShowing()){
                dialog.dismiss();
            }
            ErrorHandler.showApiError(activity);
        }
    }
}

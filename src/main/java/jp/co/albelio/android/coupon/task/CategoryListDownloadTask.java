/*
 * Downloads the category list in the background and passes it to the category screen. onPreExecute
 * opens an indeterminate progress dialog, and doInBackground calls ApiCategoryService with
 * params[0] as the URI. onPostExecute dismisses the dialog and then either applies the list or
 * reports an API error. Unlike the area task, this task does not store the result in appBean.
 */
package jp.co.albelio.android.coupon.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.util.List;

import jp.co.albelio.android.coupon.R;
import jp.co.albelio.android.coupon.activity.CategoryListActivity;
import jp.co.albelio.android.coupon.dto.ApiCategoryDto;
import jp.co.albelio.android.coupon.service.ApiCategoryService;
import jp.co.albelio.android.coupon.util.ErrorHandler;

/**
 * カテゴリ一覧を取得する．
 */
public class CategoryListDownloadTask extends AsyncTask<String, Integer, List<ApiCategoryDto>>{

    // 画面コンテキスト
    public CategoryListActivity activity;

    /** 進捗状態を表示する */
    public ProgressDialog dialog = null;
    
    // コンストラクタ
    public CategoryListDownloadTask(CategoryListActivity activity){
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
    protected List<ApiCategoryDto> doInBackground(String... params) {
        String uri = params[0];
        List<ApiCategoryDto> categoryList = null;
        try {
            // An Exception from the service is swallowed, so categoryList stays null and
            // onPostExecute shows the error instead of results.
            categoryList = ApiCategoryService.getCategoryList(uri);
        } catch (Exception e) {
        }
        return categoryList;
    }

    @Override
    protected void onPostExecute(List<ApiCategoryDto> categoryList) {
        if (categoryList != null) {
            activity.applyResults(categoryList);
            dialog.dismiss();
        } else {
            // On failure the dialog is dismissed only if it is still showing, and then the error
            // is reported.
            if(dialog.isShowing()){
                dialog.dismiss();
            }
            ErrorHandler.showApiError(activity);
        }
    }
}

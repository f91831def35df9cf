/*
 * Saves a coupon for the shop detail screen behind a progress dialog. doInBackground re-fetches
 * the coupon to refresh its couponCode and registers it with REGIST_TYPE_GET. It then inserts the
 * coupon into the coupons table of appBean.database, records the row ID in appBean.myCoupon, and
 * writes the activity's middle and small images to private files. The result code goes to
 * showAfterSaveDialog with the coupon held in mCoupon: 0 for success, -2 for a failed re-fetch or
 * insert, or otherwise the nonzero registCoupon code.
 */
package jp.co.albelio.android.coupon.task;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import jp.co.albelio.android.coupon.R;
import jp.co.albelio.android.coupon.activity.ShopDetailActivity;
import jp.co.albelio.android.coupon.dto.CouponInfoDto;
import jp.co.albelio.android.coupon.service.ApiCouponService;

/**
 * クーポンを保存する．
 */
public class CouponSaveTask extends AsyncTask<Object, Integer, Integer>{

    private CouponInfoDto mCoupon;

    private ProgressDialog mProgressDialog;

    private final ShopDetailActivity mShopDetailActivity;

    public CouponSaveTask(ShopDetailActivity nShopDetailActivity) {
        mShopDetailActivity = nShopDetailActivity;
    }


    @Override
    protected void onPreExecute() {
        ShopDetailActivity lShopDetailActivity = mShopDetailActivity;

        ProgressDialog lProgressDialog = new ProgressDialog(lShopDetailActivity);
        mProgressDialog = lProgressDialog;
        lProgressDialog.setTitle(lShopDetailActivity.getString(R.string.msg_now_downloading));
        lProgressDialog.setIndeterminate(true);
        lProgressDialog.show();
    }

    @Override
    protected Integer doInBackground(Object... params) {
        CouponInfoDto lCoupon = (CouponInfoDto)params[0];

        ShopDetailActivity lShopDetailActivity = mShopDetailActivity;
        // Stored before any early return, so showAfterSaveDialog receives the coupon even for -2
        // or registration errors.
        mCoupon = lCoupon;

        // 保持前にクーポンコードを再取得
        CouponInfoDto lUpdatedCoupon = ApiCouponService.getCopuon(lCoupon.id);
        if (lUpdatedCoupon == null) {
            return -2;
        }
        lCoupon.couponCode = lUpdatedCoupon.couponCode;

        // クーポン保持
        String deviceId = (String)params[1];
        String campaignCode = (String)params[2];
        int lErrCode = ApiCouponService.registCoupon(lCoupon,
                                                     ApiCouponService.REGIST_TYPE_GET,
                                                     deviceId,
                                                     campaignCode);
        // A nonzero code from registCoupon ends the task before the insert, so no local row or
        // image file is written.
        if (lErrCode != 0) {
            return lErrCode;
        }

        Bitmap middleImage = lShopDetailActivity.middleImage;
        String middleImageName = lShopDetailActivity.middleImageFileName;
        Bitmap smallImage = lShopDetailActivity.smallImage;
        String smallImageName = lShopDetailActivity.smallImageFileName;

        // クーポンをDBに保存
        ContentValues couponContent = lCoupon.toCouponSaveValues();

        SQLiteDatabase db = lShopDetailActivity.appBean.database;
        long insertedID = db.insert("coupons", null, couponContent);
        // SQLiteDatabase.insert returns -1 on failure. In that case the coupon is registered
        // remotely but not stored locally, and -2 is reported.
        if (insertedID == -1) {
            return -2;
        }

        // myCoupon maps couponId to the row ID as a string; for example, row 12 is stored as "12".
        lShopDetailActivity.appBean.myCoupon.put(lCoupon.couponId, String.valueOf(insertedID));

        // 画像をファイルに保存
        if (middleImage != null && middleImageName != null) {
            // An IOException while writing an image is only printed, so the task still returns 0.
            byte[] mByte = convertImage(middleImage, Bitmap.CompressFormat.JPEG, 100);
            try {
                saveImage(middleImageName, mByte);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (smallImage != null && smallImageName != null) {
            byte[] sByte = convertImage(smallImage, Bitmap.CompressFormat.JPEG, 100);
            try {
                saveImage(smallImageName, sByte);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return 0;
    }

    @Override
    protected void onPostExecute(Integer result) {
        mProgressDialog.dismiss();

        mShopDetailActivity.showAfterSaveDialog(result, mCoupon);
    }


    /**
     * 画像を変換する
     * @param image 画像
     * @param format 画像フォーマット
     * @param quality 圧縮の比率
     * @return byte
     */
    private byte[] convertImage (Bitmap image, Bitmap.CompressFormat format, int quality) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(format, quality, baos);
        return baos.toByteArray();
    }

    /**
     * 画像のファイル保存
     * @param b byte
     * @param string ファイル名
     * @throws IOException
     */
    private void saveImage (String string, byte[] b) throws IOException {
        // MODE_PRIVATE creates or overwrites the file in the app's internal storage. The finally
        // block closes the stream even if write throws.
        OutputStream stream = mShopDetailActivity.openFileOutput(string, Context.MODE_PRIVATE);
        try {
            stream.write(b, 0, b.length);
        } finally {
            stream.close();
        }
    }

}

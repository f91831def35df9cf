/*
 * Loads a shop dialog's small image in the background. It shows the progress bar and hides the
 * image while loading, then shows the image or a fallback and hides the bar.
 */
package jp.co.albelio.android.coupon.task;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import jp.co.albelio.android.coupon.dto.CouponInfoDto;
import jp.co.albelio.android.coupon.service.ImageService;

/**
 * 店舗ダイアログの画像[小]を取得する．
 */
public class DialogImageDwonloadTask extends AsyncTask<CouponInfoDto, Void, Bitmap> {

    private final ImageView imageView;
    private final ProgressBar progress;
    private final Bitmap noImage;

    public DialogImageDwonloadTask(ImageView imageView, ProgressBar progress, Bitmap noImage) {
        super();
        this.imageView = imageView;
        this.progress = progress;
        this.noImage = noImage;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground, so the spinner is shown before any network
        // work.
        progress.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.GONE);
    }

    @Override
    protected Bitmap doInBackground(CouponInfoDto... params) {
        // Only the first coupon passed to execute is used.
        return ImageService.getSmallImage(params[0]);
    }

    @Override
    protected void onPostExecute(Bitmap image) {
        // A failed download shows the fallback image.
        imageView.setImageBitmap(image != null ? image : noImage);
        imageView.setVisibility(View.VISIBLE);
        progress.setVisibility(View.GONE);
    }
}

/*
 * Feeds a gallery view one item per image URL and caption. Each row view is inflated once and
 * reused. Its caption is set at once, while its image is fetched on a background AsyncTask through
 * ImageService. The ImageView's tag holds the URL the row currently shows. A finished download is
 * applied only if that tag still matches, so a reused view never shows a stale image.
 */
package jp.co.albelio.android.coupon.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.co.albelio.android.coupon.R;
import jp.co.albelio.android.coupon.service.ImageService;

/**
 * 店舗詳細ギャラリーの画像とキャプション
 */
public class ShopDetailGalleryAdapter extends BaseAdapter {

	/**
	 * ギャラリーの項目
	 */
	public static class GalleryItem {
		/** 画像URL */
		public final String url;
		/** キャプション */
		public final String caption;

		/**
		 * Holds one image URL with its caption. Both fields are final once built.
		 */
		public GalleryItem(String url, String caption) {
			this.url = url;
			this.caption = caption;
		}
	}

	private final LayoutInflater inflater;
	private final List<GalleryItem> items;

	public ShopDetailGalleryAdapter(Context context, List<GalleryItem> items) {
		this.inflater = LayoutInflater.from(context);
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Items have no own key, so the position serves as the id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled convertView is reused as is. Otherwise gallery_item is inflated without
		// attaching it to the parent.
		View view = convertView != null ? convertView : inflater.inflate(R.layout.gallery_item, parent, false);
		final GalleryItem item = items.get(position);
		((TextView) view.findViewById(R.id.galleryCaption)).setText(item.caption);
		final ImageView imageView = (ImageView) view.findViewById(R.id.galleryImage);
		// The tag records which URL this view is waiting for. onPostExecute compares against it.
		imageView.setTag(item.url);
		// Clears the image left over from the view's earlier item while the new one loads.
		imageView.setImageDrawable(null);
		// The image is downloaded off the UI thread; a recycled view keeps only its latest URL's
		// image.
		new AsyncTask<String, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(String... params) {
				return ImageService.getImage(params[0]);
			}

			@Override
			protected void onPostExecute(Bitmap image) {
				// A null bitmap (a failed fetch) leaves the view empty, and a changed tag means
				// the view now belongs to another item.
				if (image != null && item.url.equals(imageView.getTag())) {
					imageView.setImageBitmap(image);
				}
			}
		}.execute(item.url);
		return view;
	}
}

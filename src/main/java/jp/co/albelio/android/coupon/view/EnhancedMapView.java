/*
 * Adds zoom and pan callbacks to MapView by polling. A Runnable on the main-looper Handler
 * compares the current zoom and centre with the stored values every CHECK_INTERVAL ms, then
 * reposts itself. The first layout pass starts it. The timerRunning flag keeps later layouts from
 * adding a second poller, and cancelTimer stops the loop and lets a later layout start it again.
 */
package jp.co.albelio.android.coupon.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

/**
 * ズームと移動を通知する地図
 * A timer on the UI thread compares the zoom and centre with the last check and tells each
 * listener once per change. It starts with each layout pass and stops with cancelTimer.
 */
public class EnhancedMapView extends MapView {

	/** ズーム変更リスナ */
	public interface OnZoomChangeListener {
		void onZoomChange(MapView view, int newZoom, int oldZoom);
	}

	/** 移動リスナ */
	public interface OnPanChangeListener {
		void onPanChange(MapView view, GeoPoint newMapCenter, GeoPoint oldMapCenter);
	}

	/** 確認間隔（ミリ秒） */
	private static final long CHECK_INTERVAL = 500;

	/**
	 * Bound to the main looper, so checks and listener calls run on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnZoomChangeListener zoomListener;
	private OnPanChangeListener panListener;
	/**
	 * Guards against posting the checker again on every layout pass.
	 */
	private boolean timerRunning = false;
	private GeoPoint lastCenter;
	private int lastZoom;

	private final Runnable checker = new Runnable() {
		@Override
		public void run() {
			checkChange();
			// Each run schedules the next one, which makes a steady 500 ms loop until
			// removeCallbacks stops it.
			handler.postDelayed(this, CHECK_INTERVAL);
		}
	};

	public EnhancedMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Gives the first check a baseline, so only later movement is reported.
		lastCenter = getMapCenter();
		lastZoom = getZoomLevel();
	}

	public void setOnZoomChangeListener(OnZoomChangeListener listener) {
		zoomListener = listener;
	}

	public void setOnPanChangeListener(OnPanChangeListener listener) {
		panListener = listener;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (!timerRunning) {
			timerRunning = true;
			handler.postDelayed(checker, CHECK_INTERVAL);
		}
	}

	/**
	 * 変更確認タイマーを止める
	 */
	public void cancelTimer() {
		handler.removeCallbacks(checker);
		timerRunning = false;
	}

	private void checkChange() {
		GeoPoint center = getMapCenter();
		int zoom = getZoomLevel();
		GeoPoint oldCenter = lastCenter;
		int oldZoom = lastZoom;
		// The baseline moves forward before the listeners run, so one change is reported once,
		// even if a listener moves the map.
		lastCenter = center;
		lastZoom = zoom;
		if (zoom != oldZoom && zoomListener != null) {
			zoomListener.onZoomChange(this, zoom, oldZoom);
		}
		// GeoPoint equality compares coordinates, so any one-microdegree shift counts as a pan.
		if (!center.equals(oldCenter) && panListener != null) {
			panListener.onPanChange(this, center, oldCenter);
		}
	}
}

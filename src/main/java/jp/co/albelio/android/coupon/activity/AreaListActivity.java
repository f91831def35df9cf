/*
 * Shows the list of areas and, on a tap, centres the coupon map on the chosen area and returns to
 * it. The list comes from AppBean when it holds one; otherwise AreaListDownloadTask is started
 * with the area API URL. applyResults fills the ListView and keeps the list so a tapped position
 * can be mapped back to its area.
 */
package jp.co.albelio.android.coupon.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.List;

import jp.co.albelio.android.coupon.AppBean;
import jp.co.albelio.android.coupon.R;
import jp.co.albelio.android.coupon.config.ApplicationConfig;
import jp.co.albelio.android.coupon.dto.ApiAreaDto;
import jp.co.albelio.android.coupon.task.AreaListDownloadTask;

/**
 * エリア選択画面
 * The list is downloaded once and then read back from AppBean. A tap centres the map there.
 */
public class AreaListActivity extends Activity implements AdapterView.OnItemClickListener {

	/** App Bean */
	public AppBean appBean;
	/** ダウンロードタスク */
	private AreaListDownloadTask downloadTask = null;
	/** エリア一覧 */
	private List<ApiAreaDto> areaList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.area_list);
		appBean = (AppBean) this.getApplication();

		if (appBean.getAreaList() != null) {
			applyResults(appBean.getAreaList());
		} else {
			downloadTask = new AreaListDownloadTask(this);
			downloadTask.execute(ApplicationConfig.getAreaApiUrl());
		}
	}

	@Override
	public void onPause() {
		// Only a task that has not finished is cancelled, and its progress dialog is closed with
		// it so it does not outlive the screen.
		if (downloadTask != null
				&& (downloadTask.getStatus() == AsyncTask.Status.RUNNING || downloadTask.getStatus() == AsyncTask.Status.PENDING)) {
			downloadTask.cancel(true);
			downloadTask.dialog.dismiss();
		}
		super.onPause();
	}

	/**
	 * エリア一覧表示
	 */
	public void applyResults(List<ApiAreaDto> result) {
		// Kept so onItemClick can map a position back to its area, since the adapter holds only
		// the names in the same order.
		areaList = result;
		List<String> names = new ArrayList<String>();
		for (ApiAreaDto area : areaList) {
			names.add(area.name);
		}
		ListView listView = (ListView) findViewById(R.id.AreaListView);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		listView.setOnItemClickListener(this);
	}

	/**
	 * エリア選択：地図の中心をそのエリアにして地図に戻る
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ApiAreaDto area = areaList.get(position);
		// The latitude and longitude strings become rounded microdegrees, for example "35.681236"
		// gives 35681236; a string that is not a number makes parseDouble throw.
		appBean.setMapSettings(new GeoPoint((int) Math.round(Double.parseDouble(area.lat) * 1E6), (int) Math.round(Double.parseDouble(area.lon) * 1E6)));
		Intent intent = new Intent(this, CouponMapActivity.class);
		// CLEAR_TOP brings back an existing map activity in the task and closes the screens above
		// it, instead of stacking a new map.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
}

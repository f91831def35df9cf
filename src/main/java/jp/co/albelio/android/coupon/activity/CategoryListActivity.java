/*
 * Lets the user pick coupon categories from a list that is downloaded when the screen opens.
 * onCreate starts CategoryListDownloadTask with the category API URL. applyResults turns the
 * returned categories into a multi-choice list and checks the codes already held in the shared
 * AppBean, or the "000" entry if there are none. onItemClick stops "000" and the other entries
 * from being checked together, and it records that the selection changed. The header button writes
 * the checked codes back to AppBean and sets RESULT_OK only after such a change, then closes the
 * screen.
 */
package jp.co.albelio.android.coupon.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import jp.co.albelio.android.coupon.AppBean;
import jp.co.albelio.android.coupon.R;
import jp.co.albelio.android.coupon.config.ApplicationConfig;
import jp.co.albelio.android.coupon.dto.ApiCategoryDto;
import jp.co.albelio.android.coupon.task.CategoryListDownloadTask;

/**
 * 分類選択画面
 */
public class CategoryListActivity extends Activity implements AdapterView.OnItemClickListener {
	/** ダウンロードタスク */
	private CategoryListDownloadTask downloadTask = null;
	/** カテゴリーリスト */
	private List<ApiCategoryDto> categoryList;
	/** リストビュー */
	private ListView listView;
	/** App Bean */
	public AppBean appBean;
	/** Adapter */
	public ArrayAdapter<String> adapter;
	/** カテゴリー変更されたか */
	private boolean categoryChancged = false;

	/**
	 * 画面初期化
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.category_list);

		appBean = (AppBean) this.getApplication();

		// データダウンロード
		downloadTask = new CategoryListDownloadTask(this);
		downloadTask.execute(ApplicationConfig
				.getCategoryApiUrl());

		//ナビゲーション
		setUpNavigation();
		
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		// A task that is still pending or running when the screen is left is cancelled and its
		// dialog dismissed, so the dialog does not stay over the next screen.
		if (downloadTask != null
				&& (downloadTask.getStatus() == AsyncTask.Status.RUNNING || downloadTask.getStatus() == AsyncTask.Status.PENDING)) {
			downloadTask.cancel(true);
			downloadTask.dialog.dismiss();
		}
		super.onPause();
	}

	/**
	 * 分類選択
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// ListView has already toggled the clicked row when this runs, so get(position) gives the
		// new state. Checking "000" unchecks rows 1 onward. Checking any other row unchecks the
		// first "000" row. Unchecking a row does neither.
		ApiCategoryDto item = categoryList.get(position);
		if (item.id.equals("000")
				&& listView.getCheckedItemPositions().get(position) == true) {
			// 000が選択されたら他を解除
			for (int i = 1; i < adapter.getCount(); i++) {
				listView.setItemChecked(i, false);
			}
		} else if (listView.getCheckedItemPositions().get(position) == true) {
			// 000を解除
			for (int i = 0; i < categoryList.size(); i++) {
				if (categoryList.get(i).id.equals("000")) {
					listView.setItemChecked(i, false);
					break;
				}
			}
		}
		// Set on every click, even one that ends with the same set of codes.
		categoryChancged = true;
	}

	/**
	 * カテゴリーリスト表示
	 */
	public void applyResults(List<ApiCategoryDto> result) {
		// A null result leaves the screen without a list.
		if (result != null) {
			categoryList = result;
			ArrayList<String> list = new ArrayList<String>();
			for (ApiCategoryDto cat : categoryList) {
				list.add(cat.name);
			}

			adapter =  new ArrayAdapter<String>(this,
			        R.layout.simple_list_item_checked, list);
			listView = (ListView) findViewById(R.id.CategoryListView);
			// A cache colour hint of 0 is transparent, so the window background shows through
			// while the list scrolls.
			listView.setCacheColorHint(0);
			listView.setAdapter(adapter);

			listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			listView.setOnItemClickListener(this);

			// With no saved codes, the first "000" row is checked. Saved codes that match no row
			// are skipped.
			if (appBean.categoryCodeList == null
					|| appBean.categoryCodeList.isEmpty()) {
				for (int i = 0; i < categoryList.size(); i++) {
					if (categoryList.get(i).id.equals("000")) {
						listView.setItemChecked(i, true);
						break;
					}
				}
			} else {
				for (String code : appBean.categoryCodeList) {
					for (int i = 0; i < categoryList.size(); i++) {
						if (code.equals(categoryList.get(i).id)) {
							listView.setItemChecked(i, true);
							break;
						}
					}
				}

			}

		}

	}
	/**
	 * ナビゲーション
	 */
	private void setUpNavigation(){
		Button bCouponSearch = (Button) findViewById(R.id.ButtonHeader01);
		bCouponSearch.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View view) {
				// Without a change no result is set, so the caller gets the default
				// RESULT_CANCELED and AppBean keeps its old codes.
				if(categoryChancged){
					setResult(Activity.RESULT_OK);
					saveSelectedCategory();
				}
				finish();
			}
		});

	}

	private void saveSelectedCategory() {

		SparseBooleanArray positions = listView.getCheckedItemPositions();
		ArrayList<String> categoryCodeList = new ArrayList<String>();
		// The array can hold false entries for rows that were checked and then unchecked, for
		// example key 2 → false after two clicks on row 2, so only true values are kept, in key
		// order.
		for (int i = 0; i < positions.size(); i++) {
			if (positions.valueAt(i) == true) {
				categoryCodeList.add(categoryList.get(positions.keyAt(i)).id);
			}
		}

		appBean.categoryCodeList = categoryCodeList;
	}
}

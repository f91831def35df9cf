/*
 * Drives the coupon map and list activities against the StubServer's /api/coupon and /api/area
 * responses. openMap stores a centre and zoom in the app, opens CouponMapActivity and waits for
 * its first search. awaitSearch and the request count then follow each later search after a pan,
 * zoom or category change. The tests check pins per category overlay, the shop dialog for a tapped
 * pin, the exclusive category choice, the area list centring the map, list and free-word results,
 * and the toast after a failed download.
 */
package jp.co.albelio.android.coupon.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.albelio.android.coupon.AppTestBase;
import jp.co.albelio.android.coupon.R;
import jp.co.albelio.android.coupon.dto.CouponInfoDto;
import jp.co.albelio.android.coupon.overlay.PinItemizedOverlay;

public class CouponSearchTest extends AppTestBase {

	/**
	 * GeoPoint takes microdegrees: 35.690000 N, 139.700000 E.
	 */
	private static final GeoPoint SHINJUKU = new GeoPoint(35690000, 139700000);

	/** Opens the map at the point, its window focused as on a device, and waits for its search. */
	private CouponMapActivity openMap(GeoPoint center) {
		app().setMapSettings(center, 15);
		final CouponMapActivity map = Robolectric.buildActivity(CouponMapActivity.class, new Intent(app(), CouponMapActivity.class)).setup().windowFocusChanged(true).get();
		awaitSearch(map, 1);
		return map;
	}

	private void awaitSearch(final CouponMapActivity map, final int searches) {
		// idleFor(600) runs delayed main-looper work first. A search counts as done when the
		// request count matches and the download task has finished.
		idleFor(600);
		waitUntil(() -> server.requests("/api/coupon").size() == searches && map.downloadTask.getStatus() == AsyncTask.Status.FINISHED);
	}

	private static int pins(CouponMapActivity map, int overlay) {
		// overlay is an index into the map's overlay list, which holds one overlay per category.
		return ((PinItemizedOverlay) map.mapView.getOverlays().get(overlay)).size();
	}

	private static List<CouponInfoDto> listed(Activity list) {
		// The adapter is only set once the list's data arrives, so rows are read after it exists.
		waitUntil(() -> ((ListView) list.findViewById(R.id.CouponListView)).getAdapter() != null);
		ListView view = (ListView) list.findViewById(R.id.CouponListView);
		List<CouponInfoDto> rows = new ArrayList<CouponInfoDto>();
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			rows.add((CouponInfoDto) view.getAdapter().getItem(i));
		}
		return rows;
	}

	@Test
	public void mapSearchesOnOpenAndAfterPanAndZoomWithPinsPerCategory() {
		CouponMapActivity map = openMap(SHINJUKU);
		// The north edge of the requested rectangle is expected within 0.02 of the centre
		// latitude, 35.69, at zoom 15.
		String rect = server.requests("/api/coupon").get(0).params.get("north");
		assertEquals(35.69, Double.parseDouble(rect), 0.02);
		// Overlays in the order the map adds them: 100, 200, 300, 400, 600, 700, 750, 800, ..., default.
		assertEquals(1, pins(map, 0));
		assertEquals(1, pins(map, 1));
		assertEquals(1, pins(map, 4));
		assertEquals(1, pins(map, 12));
		assertEquals(0, pins(map, 6));

		// Panning to 34.666 N, 135.501 E is expected to start the second search and fill the 750
		// overlay.
		map.mapView.getController().setCenter(new GeoPoint(34666000, 135501000));
		awaitSearch(map, 2);
		assertEquals(1, pins(map, 0));
		assertEquals(1, pins(map, 6));
		assertEquals("難波たこ焼き本舗", app().getCouponList().get(0).name);

		// A zoom change alone also starts a search.
		map.mapView.getController().setZoom(12);
		awaitSearch(map, 3);
	}

	@Test
	public void tappingAPinOpensItsShopDialog() {
		CouponMapActivity map = openMap(SHINJUKU);
		tapShop(map, "1000001");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("新宿グリル", ((TextView) dialog.findViewById(R.id.shopDialogShopName)).getText().toString());
		assertEquals("ドリンク1杯無料", ((TextView) dialog.findViewById(R.id.shopDialogCouponTitle)).getText().toString());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.shopDialogRightRow04).getVisibility());
		dialog.cancel();
		idleFor(10);
		// Cancelling the dialog must clear shopDialogActive.
		assertFalse(map.shopDialogActive);

		tapShop(map, "1000005");
		dialog = ShadowDialog.getLatestDialog();
		assertEquals("03-3456-7890", ((TextView) dialog.findViewById(R.id.shopDialogPhone)).getText().toString());
		assertEquals("24時間", ((TextView) dialog.findViewById(R.id.shopDialogBusinessHour)).getText().toString());
		// Row 04 is shown for shop 1000001 and gone for shop 1000005.
		assertEquals(View.GONE, dialog.findViewById(R.id.shopDialogRightRow04).getVisibility());
		dialog.cancel();

		// A pamphlet's detail opens its link, and the map searches again afterwards.
		tapShop(map, "1000007");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		idleFor(10);
		// The pamphlet's positive button starts an activity whose data is the link, and the map's
		// dialog flag is cleared afterwards.
		assertEquals("https://tourism.example/pamphlet", nextStarted().getDataString());
		assertFalse(map.shopDialogActive);

		// A shop without business hours shows none, not the previous shop's.
		tapShop(map, "1000006");
		dialog = ShadowDialog.getLatestDialog();
		assertEquals("", ((TextView) dialog.findViewById(R.id.shopDialogBusinessHour)).getText().toString());
		((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
		// For a shop, the positive button opens ShopDetailActivity, with the tapped shop stored in
		// the app.
		assertEquals(ShopDetailActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals("1000006", app().getShopDetailInfo().id);
	}

	private static void tapShop(CouponMapActivity map, String shopId) {
		for (CouponInfoDto shop : app().getCouponList()) {
			if (shop.id.equals(shopId)) {
				Point at = map.mapView.getProjection().toPixels(new GeoPoint(shop.getLatitude(), shop.getLongitude()), null);
				long now = SystemClock.uptimeMillis();
				// A single ACTION_UP, 8 px above the pin's projected point, selects the pin.
				// tapShop does nothing if the id is not in the coupon list.
				map.mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, at.x, at.y - 8, 0));
				idleFor(100);
				return;
			}
		}
	}

	@Test
	public void categoryChoiceIsExclusiveAndSearchesAgain() {
		CouponMapActivity map = openMap(SHINJUKU);
		map.findViewById(R.id.MenuButtonCategoryList).performClick();
		Intent intent = nextStarted();
		CategoryListActivity categories = launch(CategoryListActivity.class, intent);
		waitUntil(() -> categories.adapter != null);
		ListView list = (ListView) categories.findViewById(R.id.CategoryListView);
		// Item 0 starts checked. Picking another item unchecks it, and picking it again unchecks
		// the others.
		assertTrue(list.isItemChecked(0));
		list.performItemClick(null, 1, 1);
		list.performItemClick(null, 2, 2);
		assertFalse(list.isItemChecked(0));
		list.performItemClick(null, 0, 0);
		assertFalse(list.isItemChecked(1) || list.isItemChecked(2));
		list.performItemClick(null, 1, 1);
		list.performItemClick(null, 2, 2);
		assertFalse(list.isItemChecked(0));
		// The header button returns RESULT_OK and stores the checked codes, here 100 and 200 from
		// items 1 and 2.
		categories.findViewById(R.id.ButtonHeader01).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(categories).getResultCode());
		assertEquals(Arrays.asList("100", "200"), app().categoryCodeList);

		// Hands the category result to the map, which searches with the codes joined by an
		// underscore.
		shadowOf(map).receiveResult(intent, Activity.RESULT_OK, null);
		waitUntil(() -> server.requests("/api/coupon").size() == 2 && map.downloadTask.getStatus() == AsyncTask.Status.FINISHED);
		assertEquals("100_200", server.requests("/api/coupon").get(1).params.get("categories"));
		assertEquals(2, app().getCouponList().size());
	}

	@Test
	public void areaCentresTheMapAndIsKept() {
		// The map keeps the user's zoom when it is left for the area list.
		ActivityController<CouponMapActivity> first = Robolectric.buildActivity(CouponMapActivity.class, new Intent(app(), CouponMapActivity.class)).setup();
		// Zoom 8, set before the pause, is expected to survive into the map settings.
		first.get().mapView.getController().setZoom(8);
		first.pause();
		AreaListActivity areas = launch(AreaListActivity.class, new Intent(app(), AreaListActivity.class));
		waitUntil(() -> app().getAreaList() != null);
		ListView list = (ListView) areas.findViewById(R.id.AreaListView);
		list.performItemClick(null, 1, 1);
		// Area item 1 centres the map on 34.666000 N.
		assertEquals(34666000, app().getMapSettings().centerPoint.getLatitudeE6());
		assertEquals(8, app().getMapSettings().zoom);
		CouponMapActivity map = launch(CouponMapActivity.class, nextStarted());
		awaitSearch(map, 1);
		assertEquals("2000001", app().getCouponList().get(0).id);

		launch(AreaListActivity.class, new Intent(app(), AreaListActivity.class));
		// The area list is fetched once, and the second AreaListActivity makes no new request.
		assertEquals(1, server.requests("/api/area").size());
	}

	@Test
	public void listAndFreeWordListTheMatchingCoupons() {
		CouponMapActivity map = openMap(SHINJUKU);
		map.findViewById(R.id.MenuButtonSubMenu).performClick();
		map.findViewById(R.id.MenuButtonFreeWord).performClick();
		EditText box = (EditText) map.findViewById(R.id.headNavigationFreeword);
		box.requestFocus();
		box.setText("たこ焼き");
		// The search action starts the list with the typed word as its freeword extra, and no
		// second activity follows.
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("たこ焼き", nextStarted().getStringExtra("freeword"));
		idleFor(100);
		assertNull(shadowOf(app()).getNextStartedActivity());

		Activity list = launch(CouponListActivity.class, new Intent(app(), CouponListActivity.class));
		// Without a word the list shows 8 coupons, and row 1 opens shop 1000002.
		assertEquals(8, listed(list).size());
		((ListView) list.findViewById(R.id.CouponListView)).performItemClick(null, 1, 1);
		assertEquals(ShopDetailActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals("1000002", app().getShopDetailInfo().id);

		Activity freeword = launch(CouponListActivity.class, new Intent(app(), CouponListActivity.class).putExtra("freeword", "たこ焼き"));
		assertEquals("2000001", listed(freeword).get(0).id);
		assertEquals(1, listed(freeword).size());
		Activity none = launch(CouponListActivity.class, new Intent(app(), CouponListActivity.class).putExtra("freeword", "存在しない"));
		assertEquals(0, listed(none).size());
	}

	@Test
	public void failedDownloadShowsTheConnectionError() {
		String coupon = System.getProperty("coupon.server");
		// An address with nothing answering makes the download fail. The property is restored
		// afterwards for later tests.
		System.setProperty("coupon.server", "http://127.0.0.1:1");
		try {
			CouponListActivity list = launch(CouponListActivity.class, new Intent(app(), CouponListActivity.class));
			waitUntil(() -> list.downloadTask.getStatus() == AsyncTask.Status.FINISHED);
			assertEquals(app().getString(R.string.msg_connection_faild), ShadowToast.getTextOfLatestToast());
		} finally {
			System.setProperty("coupon.server", coupon);
		}
	}
}

/*
 * Robolectric tests of the shop detail, coupon view, my-coupon list and information screens, using
 * coupon data from the test server. showShop loads a shop's coupon list into the application,
 * selects index 0 and clears the shop-log flag, then launches ShopDetailActivity with an intent
 * that has no extras, so the screen reads its shop from those application fields. Dialogs are
 * answered through clickDialog. Server-side effects such as logs, registrations and remaining
 * counts are checked through the server's recorded requests and shop state.
 */
package jp.co.albelio.android.coupon.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Gallery;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import jp.co.albelio.android.coupon.AppTestBase;
import jp.co.albelio.android.coupon.R;
import jp.co.albelio.android.coupon.config.ApplicationConfig;
import jp.co.albelio.android.coupon.dto.CouponInfoDto;
import jp.co.albelio.android.coupon.service.ApiCouponService;

public class ShopDetailTest extends AppTestBase {

	/** Shows the shop's detail as the map's dialog opens it. */
	private static ShopDetailActivity showShop(String shopId) throws Exception {
		// Fetches the list through the same service call the app uses, with the server's coupon
		// URL and a shopid filter.
		app().setCouponList(ApiCouponService.getCouponList(ApplicationConfig.getCouponApiUrl() + "?shopid=" + shopId));
		app().selectedShopIndex = 0;
		// Clearing the flag lets this detail screen request its view log again.
		app().shopDetailLogReqested = false;
		return launch(ShopDetailActivity.class, new Intent(app(), ShopDetailActivity.class));
	}

	private static void clickDialog(int which) {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
		// Lets the handler posted by the button run before the next assertion.
		idleFor(10);
	}

	@Test
	public void detailShowsTheRowsOfEachKindOfCouponAndLogsOnce() throws Exception {
		// A controller is kept so the activity can later be paused and resumed; the coupon list is
		// set before setup because the screen reads it on creation.
		ActivityController<ShopDetailActivity> controller = Robolectric.buildActivity(ShopDetailActivity.class,
				new Intent(app(), ShopDetailActivity.class));
		app().setCouponList(ApiCouponService.getCouponList(ApplicationConfig.getCouponApiUrl() + "?shopid=1000001"));
		app().shopDetailLogReqested = false;
		ShopDetailActivity grill = controller.setup().get();
		assertEquals("新宿グリル", text(grill, R.id.shopDetailName));
		assertEquals("メニュー", text(grill, R.id.shopDetailLink1Web));
		assertFalse(visible(grill, R.id.shopDetailLink3Row));
		// The shop has two gallery images.
		assertEquals(2, ((Gallery) grill.findViewById(R.id.Gallery)).getAdapter().getCount());
		// The expiry date is filled in asynchronously.
		waitUntil(() -> text(grill, R.id.shopDetailExpire).equals("2099/12/31"));
		// A pause and resume still yields a single shopLog, for the shown coupon 1000001001.
		controller.pause().resume();
		waitUntil(() -> server.requests("/api/shopLog").size() == 1);
		assertEquals("1000001001", server.requests("/api/shopLog").get(0).params.get("coupon"));

		ShopDetailActivity timeSale = showShop("1000002");
		// A time-sale coupon shows the remaining time instead of a date, counting down from just
		// under two hours.
		waitUntil(() -> text(timeSale, R.id.shopDetailLabelExpire).equals(app().getString(R.string.label_remain_time)));
		assertTrue(text(timeSale, R.id.shopDetailExpire).startsWith("01:59"));
		assertEquals("5", text(timeSale, R.id.shopDetailRemainCount));
		assertEquals("500" + app().getString(R.string.coupon_discount_amount_safix), text(timeSale, R.id.shopDetailCouponDiscount));

		ShopDetailActivity notStarted = showShop("1000003");
		// A coupon that has not started yet shows its start time and hides the expiry row.
		assertEquals("01/01 10:00から利用できます", text(notStarted, R.id.shopDetailCouponStart));
		assertFalse(visible(notStarted, R.id.shopDetailExpireRow));

		ShopDetailActivity expired = showShop("1000004");
		assertTrue(visible(expired, R.id.shopDetailExpiredMsg));
		assertFalse(visible(expired, R.id.shopDetailExpireBlock));

		// A branch shows its shop id as the branch number and has no coupon block.
		ShopDetailActivity branch = showShop("1000006");
		assertEquals("1000006", text(branch, R.id.shopDetailBranchNumber));
		assertFalse(visible(branch, R.id.shopDetailCouponBlock));

		ShopDetailActivity noCoupon = showShop("1000005");
		assertFalse(visible(noCoupon, R.id.shopDetailCouponBlock));
		// A shop without a coupon still shows its phone number.
		assertEquals("03-3456-7890", text(noCoupon, R.id.shopDetailPhone));
	}

	@Test
	public void phoneLogsTheCallThenOpensTheDialer() throws Exception {
		ShopDetailActivity grill = showShop("1000001");
		// The tap first logs couponCall for the shop and then opens the dialer with a tel: URI.
		grill.findViewById(R.id.shopDetailLinkPhone).performClick();
		Intent dial = nextStarted();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:03-1234-5678", dial.getDataString());
		waitUntil(() -> server.requests("/api/couponCall").size() == 1);
		assertEquals("1000001", server.requests("/api/couponCall").get(0).params.get("shopId"));
	}

	@Test
	public void gettingACouponSavesItAndOpensItsView() throws Exception {
		ShopDetailActivity grill = showShop("1000001");
		// Waits for the middle image to load before asking for the coupon; the saved file
		// 1000001001_m.jpg is checked later.
		waitUntil(() -> grill.middleImage != null);
		grill.findViewById(R.id.shopDetailBtnGetCoupon).performClick();
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		waitUntil(() -> app().myCoupon.containsKey("1000001001"));
		// The server's remaining count drops to 9, and the local copy keeps the coupon code.
		assertEquals("9", server.shop("1000001").get("couponRemainCount"));
		assertEquals("C001001", app().getCouponByCouponId("1000001001").couponCode);
		// The progress dialog gives way to the saved message once the images are written.
		waitUntil(() -> app().getString(R.string.msg_download_succeed)
				.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		assertTrue(new File(app().getFilesDir(), "1000001001_m.jpg").exists());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		Intent view = nextStarted();
		assertEquals("1000001001", view.getStringExtra("BUNDLE_KEY_COUPON_ID"));
		// Counts timer threads before the coupon view opens, so the end of the test can check that
		// its countdown timer is gone.
		long timers = timerThreads();
		// The controller is kept so the lifecycle can be driven at the end.
		ActivityController<CouponViewActivity> shown = Robolectric.buildActivity(CouponViewActivity.class, view).setup();
		CouponViewActivity couponView = shown.get();
		assertEquals(app().getString(R.string.label_coupon_code) + "C001001", text(couponView, R.id.couponViewCouponCode));
		// The my-coupon badge counts the one held coupon.
		assertEquals("1", text(couponView, R.id.MenuButtonMyCouponCount));
		// The badge is drawn above its button.
		assertTrue(couponView.findViewById(R.id.MenuButtonMyCouponCount).getZ() > couponView.findViewById(R.id.MenuButtonMyCoupon).getZ());

		// The same coupon again is already held.
		grill.findViewById(R.id.shopDetailBtnGetCoupon).performClick();
		// A second try is refused with the already-downloaded message, without a confirmation.
		assertEquals(app().getString(R.string.msg_coupon_arlady_dowonloaded), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// A resume without a stop keeps one countdown, which the stop ends.
		shown.pause().resume().stop();
		// Waits until the number of timer threads is back at or below the count taken before the
		// view opened.
		waitUntil(() -> timerThreads() <= timers);
	}

	private static long timerThreads() {
		// java.util.Timer names its threads "Timer-" followed by a number by default.
		return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("Timer-")).count();
	}

	@Test
	public void noneRemainingIsToldBeforeAndAfterAsking() throws Exception {
		ShopDetailActivity cleaning = showShop("1000008");
		// With none left, the refusal comes before any confirmation.
		cleaning.findViewById(R.id.shopDetailBtnGetCoupon).performClick();
		assertEquals(app().getString(R.string.msg_coupon_remain_count_empty), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// The screen still shows one left, while the server has none: it answers -1.
		app().getShopDetailInfo().couponRemainCount = "1";
		cleaning.findViewById(R.id.shopDetailBtnGetCoupon).performClick();
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		// The server's refusal arrives as a toast, and nothing is saved locally.
		waitUntil(() -> app().getString(R.string.msg_coupon_remain_count_empty).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(app().getCouponByCouponId("1000008001"));
	}

	@Test
	public void deletingFromTheCouponViewReleasesItAndListsTheRest() throws Exception {
		// Stores the shop's coupon as a saved one: the database row id is kept in myCoupon under
		// the coupon id.
		CouponInfoDto coupon = ApiCouponService.getCopuon("2000001");
		app().myCoupon.put(coupon.couponId, String.valueOf(app().database.insert("coupons", null, coupon.toCouponSaveValues())));
		// An empty image file lets the deletion of files be checked.
		new FileOutputStream(new File(app().getFilesDir(), "2000001001_m.jpg")).close();

		MyCouponActivity myCoupon = launch(MyCouponActivity.class, new Intent(app(), MyCouponActivity.class));
		ListView list = (ListView) myCoupon.findViewById(R.id.MyCouponListView);
		assertEquals(1, list.getAdapter().getCount());
		// A tap on the only row opens that coupon in CouponViewActivity.
		list.performItemClick(null, 0, 0);
		CouponViewActivity view = launch(CouponViewActivity.class, nextStarted());
		assertEquals("難波たこ焼き本舗", text(view, R.id.couponViewName));

		view.findViewById(R.id.couponViewButtonDelete).performClick();
		// Confirming the deletion returns to the list, sends couponRegist with release=1 (so the
		// server's count goes back up to 21), and removes the row and the image file.
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(MyCouponActivity.class.getName(), nextStarted().getComponent().getClassName());
		waitUntil(() -> "21".equals(server.shop("2000001").get("couponRemainCount")));
		assertEquals("1", server.requests("/api/couponRegist").get(0).params.get("release"));
		assertNull(app().getCouponByCouponId("2000001001"));
		assertFalse(new File(app().getFilesDir(), "2000001001_m.jpg").exists());
	}

	@Test
	public void informationShowsTheVersion() {
		InformationActivity information = launch(InformationActivity.class, new Intent(app(), InformationActivity.class));
		// The version label is followed by a space and the app version.
		assertEquals(app().getString(R.string.label_version) + " 1.0.0", text(information, R.id.informationVersion));
		// The information menu button has a background on its own screen.
		assertNotNull(information.findViewById(R.id.MenuButtonInformation).getBackground());
	}
}

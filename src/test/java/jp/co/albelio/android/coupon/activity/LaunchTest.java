/*
 * Robolectric tests that drive the app's launch from SplashActivity. They cover the first launch
 * (announcement dialog, then the survey, then CouponMapActivity), later launches, and notification
 * or coupon-id entries into ShopDetailActivity. Each step is checked against preferences and
 * against the requests the test server records. Before every test, setUpDevice fixes the Android
 * ID and holds the default preferences, which answered() can seed so that a launch skips the
 * first-run steps. The main looper is advanced with idleFor, and background work is polled with
 * waitUntil.
 */
package jp.co.albelio.android.coupon.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jp.co.albelio.android.coupon.AppTestBase;
import jp.co.albelio.android.coupon.R;
import jp.co.albelio.android.coupon.util.MelberoSettings;

public class LaunchTest extends AppTestBase {

	private SharedPreferences prefs;

	@Before
	public void setUpDevice() {
		// A fixed ANDROID_ID lets the deviceInstall request's deviceId be asserted as "android1".
		Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "android1");
		// These are the default preferences the app itself reads and writes, so values seeded here
		// reach SplashActivity and flags the app sets can be asserted.
		prefs = PreferenceManager.getDefaultSharedPreferences(app());
	}

	/**
	 * This is the same intent a home-screen launcher sends; the notification test copies it and
	 * adds extras.
	 */
	private static Intent launcher() {
		return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
	}

	/** A later launch: the announcement and the survey are behind. */
	private void answered(String resisted) {
		// commit writes synchronously, so the seeded values are in place before the next launch
		// reads them. With "0" the survey is answered but not yet sent, and a later launch sends
		// it; with "1" both sends are done.
		prefs.edit().putBoolean("isDisplayedMelberoAnnounce", true).putString("survey_answered", "1")
				.putString("survey_resisted", resisted).putString("survey_device_install_resisted", resisted).commit();
	}

	private static void awaitMelberoStart() {
		// Treats the SDK as started once the server has a user and has received the Wi-Fi SSID
		// zone request; later assertions read that user at index 0.
		waitUntil(() -> !server.users().isEmpty() && !server.requests("/sdk/0.9.1/zone/wifi_ap/ssid").isEmpty());
	}

	@Test
	public void firstLaunchShowsAnnouncementThenSurvey() {
		// Nothing is seeded, so this launch counts as the first one and shows the announcement.
		launch(SplashActivity.class, launcher());
		AlertDialog announcement = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(announcement.isShowing());
		announcement.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work posted by the click before the preference and the started activity are
		// checked.
		idleFor(10);

		assertTrue(prefs.getBoolean("isDisplayedMelberoAnnounce", false));
		// Confirming the announcement marks it as shown and opens the survey.
		assertEquals(SurveyActivity.class.getName(), nextStarted().getComponent().getClassName());
		// The first launch also sends one deviceInstall request, with deviceType "2".
		waitUntil(() -> server.requests("/api/deviceInstall").size() == 1);
		assertEquals("android1", server.requests("/api/deviceInstall").get(0).params.get("deviceId"));
		assertEquals("2", server.requests("/api/deviceInstall").get(0).params.get("deviceType"));
	}

	@Test
	public void sendingTheSurveyPostsItRegistersTheProfileAndOpensTheMap() {
		// Waits for the SDK first, so that the profile update after the survey has a user to
		// change.
		awaitMelberoStart();
		SplashActivity splash = launch(SplashActivity.class, launcher());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent surveyIntent = nextStarted();
		SurveyActivity survey = launch(SurveyActivity.class, surveyIntent);
		// Each question stands above its answer.
		ViewGroup form = (ViewGroup) survey.findViewById(R.id.surveySend).getParent();
		// With each question above its answer, question n sits at child 2(n-1): q1 at 0, q5 at 8.
		assertEquals(app().getString(R.string.survey_q1), ((TextView) form.getChildAt(0)).getText().toString());
		assertEquals(app().getString(R.string.survey_q5), ((TextView) form.getChildAt(8)).getText().toString());
		// Answer 4 starts at spinner position 7 rather than 0.
		assertEquals(7, ((Spinner) survey.findViewById(R.id.surveyAnswer4)).getSelectedItemPosition());
		((Spinner) survey.findViewById(R.id.surveyAnswer3)).setSelection(1);
		// Position 1 on answer 3 is stored as "2", so stored answers are one-based.
		survey.findViewById(R.id.surveySend).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(survey).getResultCode());
		assertEquals("2", prefs.getString("survey_answer3", null));
		assertEquals("1", prefs.getString("survey_answered", null));

		// The profile is updated asynchronously, so this waits until extra_data exists before
		// reading it.
		waitUntil(() -> server.users().get(0).getAsJsonObject("profile").has("extra_data"));
		JsonObject profile = server.users().get(0).getAsJsonObject("profile");
		assertEquals(2, profile.get("gender").getAsInt());
		assertEquals("JPN", profile.getAsJsonObject("extra_data").get("country_code").getAsString());

		// Robolectric does not return the survey's result to the splash screen on its own, so it
		// is handed back here to let the launch continue.
		shadowOf(splash).receiveResult(surveyIntent, Activity.RESULT_OK, null);
		// 600 ms covers the half-second delay before the map opens.
		idleFor(600);
		assertEquals(CouponMapActivity.class.getName(), nextStarted().getComponent().getClassName());
		// After the map opens, the questionnaire and the second deviceInstall are sent and both
		// flags become "1". The body carries q3=2, the stored answer.
		waitUntil(() -> "1".equals(prefs.getString("survey_resisted", "0")) && "1".equals(prefs.getString("survey_device_install_resisted", "0")));
		assertTrue(server.requests("/api/questionnaireRegist").get(0).body.contains("q3=2"));
		waitUntil(() -> server.requests("/api/deviceInstall").size() == 2);
	}

	@Test
	public void laterLaunchOpensTheMapAfterHalfASecondAndRetriesTheSurvey() {
		// The survey is answered but unsent, so this launch must retry questionnaireRegist.
		answered("0");
		launch(SplashActivity.class, launcher());
		// A returning user sees no announcement.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// At 400 ms nothing has started yet; by 600 ms the map has, so the delay lies between the
		// two.
		idleFor(400);
		assertNull(shadowOf(app()).getNextStartedActivity());
		idleFor(200);
		assertEquals(CouponMapActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		waitUntil(() -> server.requests("/api/questionnaireRegist").size() == 1 && "1".equals(prefs.getString("survey_resisted", "0")));
	}

	@Test
	public void notificationOpensItsShopInItsLanguage() {
		// "1" means nothing is left to resend, so the launch goes straight to the notification's
		// target.
		answered("1");
		awaitMelberoStart();
		// These are the extras that a push notification's content intent carries.
		launch(SplashActivity.class, new Intent(launcher()).putExtra("notification_id", "n-12")
				.putExtra("shop_id", "2000001").putExtra("coupon_id", "2000001001").putExtra("language_id", "ja"));
		idleFor(600);
		Intent detail = nextStarted();
		assertEquals(ShopDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The flag is raised while the notification's shop is being opened and is cleared once
		// ShopDetailActivity loads it.
		assertTrue(MelberoSettings.bReqDownloadByMelberoNotifyFlg);
		// Opening the notification is reported to the SDK's server as a "notification.open"
		// activity.
		waitUntil(() -> server.users().get(0).has("operations/activities"));
		assertEquals("notification.open", server.users().get(0).getAsJsonArray("operations/activities").get(0)
				.getAsJsonObject().getAsJsonArray("activities").get(0).getAsJsonObject().get("event").getAsString());

		ShopDetailActivity shop = launch(ShopDetailActivity.class, detail);
		waitUntil(() -> text(shop, R.id.shopDetailName).equals("難波たこ焼き本舗"));
		// The notification's language_id becomes the coupon request's lang parameter.
		assertEquals("ja", server.requests("/api/coupon").get(0).params.get("lang"));
		assertFalse(MelberoSettings.bReqDownloadByMelberoNotifyFlg);
	}

	@Test
	public void couponIdAloneOpensItsShopAndAFailedDownloadSaysSo() {
		// Only a coupon id is given; the request's shopid comes out as "1000002", the leading
		// seven digits of "1000002001".
		ShopDetailActivity shop = launch(ShopDetailActivity.class, new Intent(app(), ShopDetailActivity.class).putExtra("coupon_id", "1000002001"));
		waitUntil(() -> text(shop, R.id.shopDetailName).equals("新宿タイムセール雑貨"));
		assertEquals("1000002", server.requests("/api/coupon").get(0).params.get("shopid"));

		// Port 1 on the loopback address has no listener, so the download fails; the finally block
		// puts the old server back for the other tests.
		String coupon = System.getProperty("coupon.server");
		System.setProperty("coupon.server", "http://127.0.0.1:1");
		try {
			launch(ShopDetailActivity.class, new Intent(app(), ShopDetailActivity.class).putExtra("coupon_id", "1000002001"));
			// A failed download shows a connection toast, then a dialog whose positive button goes
			// to the map.
			waitUntil(() -> app().getString(R.string.msg_connection_faild).equals(ShadowToast.getTextOfLatestToast()));
			AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(app().getString(R.string.msg_coupon_download_faild), shadowOf(failed).getMessage());
			failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			assertEquals(CouponMapActivity.class.getName(), nextStarted().getComponent().getClassName());
		} finally {
			System.setProperty("coupon.server", coupon);
		}
	}

	@Test
	public void installReferrerIsSentWithDeviceInstallAndCouponRegister() throws Exception {
		// Simulates the Play Store's install-referrer broadcast; the idle lets the receiver store
		// "camp1" before the launch.
		app().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "camp1"));
		idleFor(100);
		answered("1");
		launch(SplashActivity.class, launcher());
		waitUntil(() -> server.requests("/api/deviceInstall").size() == 1);
		// The stored referrer is sent as campaignCode with deviceInstall.
		assertEquals("camp1", server.requests("/api/deviceInstall").get(0).params.get("campaignCode"));

		ShopDetailActivity shop = launch(ShopDetailActivity.class, new Intent(app(), ShopDetailActivity.class).putExtra("coupon_id", "2000001001"));
		waitUntil(() -> text(shop, R.id.shopDetailName).equals("難波たこ焼き本舗"));
		// Getting a coupon asks for confirmation, and confirming sends couponRegist, which also
		// carries the referrer.
		shop.findViewById(R.id.shopDetailBtnGetCoupon).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> server.requests("/api/couponRegist").size() == 1);
		assertEquals("camp1", server.requests("/api/couponRegist").get(0).params.get("campaignCode"));
	}
}

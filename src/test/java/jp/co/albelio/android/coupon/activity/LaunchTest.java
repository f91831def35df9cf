package jp.co.albelio.android.coupon.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.albelio.android.coupon.AppTestBase;

public class LaunchTest extends AppTestBase {

	@Test
	public void firstLaunchShowsAnnouncementThenSurvey() {
		Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		launch(SplashActivity.class, launcher);
		AlertDialog announcement = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(announcement.isShowing());
		announcement.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		assertEquals(SurveyActivity.class.getName(), nextStarted().getComponent().getClassName());
		waitUntil(() -> server.requests("/api/deviceInstall").size() == 1);
		assertEquals("2", server.requests("/api/deviceInstall").get(0).params.get("deviceType"));
	}
}

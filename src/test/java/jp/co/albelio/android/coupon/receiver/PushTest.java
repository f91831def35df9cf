/*
 * Tests of MelberoGCMReceiverService turning a push message into a notification. receive starts
 * the service with the message as its intent and returns the notifications that the shadow
 * NotificationManager has recorded. A message with valid custom_data yields one notification that
 * opens SplashActivity; a message with missing or unparsable custom_data yields none.
 */
package jp.co.albelio.android.coupon.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import jp.co.albelio.android.coupon.AppTestBase;
import jp.co.albelio.android.coupon.activity.SplashActivity;
import jp.co.albelio.android.coupon.util.MelberoSettings;

public class PushTest extends AppTestBase {

	private static List<Notification> receive(Intent message) {
		// Delivers the message through onStartCommand, with flags 0 and start id 1.
		Robolectric.buildService(MelberoGCMReceiverService.class, message).create().startCommand(0, 1);
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void messageWithCustomDataPostsANotificationOpeningItsShop() {
		List<Notification> posted = receive(new Intent().putExtra("alert", "新着クーポン").putExtra("notification_id", "n-9")
				.putExtra("custom_data", "{\"shop_id\":\"2000001\",\"coupon_id\":\"2000001001\",\"language_id\":\"en\"}"));
		assertEquals(1, posted.size());
		// The content intent opens the splash screen and copies the custom_data fields and the
		// notification id as extras.
		Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
		assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("2000001", open.getStringExtra("shop_id"));
		assertEquals("2000001001", open.getStringExtra("coupon_id"));
		assertEquals("en", open.getStringExtra("language_id"));
		assertEquals("n-9", open.getStringExtra("notification_id"));
		// Only opening it (SplashActivity) asks the shop detail for the notified shop.
		assertFalse(MelberoSettings.bReqDownloadByMelberoNotifyFlg);
	}

	@Test
	public void messageWithoutOrWithBadCustomDataPostsNothing() {
		// The first message has no custom_data, and the second has custom_data that is not valid
		// JSON.
		assertTrue(receive(new Intent().putExtra("alert", "a").putExtra("notification_id", "n-1")).isEmpty());
		assertTrue(receive(new Intent().putExtra("alert", "a").putExtra("custom_data", "{not json")).isEmpty());
		assertFalse(MelberoSettings.bReqDownloadByMelberoNotifyFlg);
	}
}

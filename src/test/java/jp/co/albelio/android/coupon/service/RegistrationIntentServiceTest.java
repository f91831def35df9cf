/*
 * Checks that the SDK's start launches RegistrationIntentService and that the push token reaches
 * the test server. The service is built and onHandleIntent is called directly on the test thread,
 * first to register and then again to check that the same token is sent a second time.
 */
package jp.co.albelio.android.coupon.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import jp.co.albelio.android.coupon.AppTestBase;

public class RegistrationIntentServiceTest extends AppTestBase {

	@Test
	public void theSdkStartHandsThePushTokenToMelbero() {
		final Intent[] started = new Intent[1];
		// The one-slot array lets the lambda keep the intent, and polling continues until the SDK
		// has started the service.
		waitUntil(() -> (started[0] = shadowOf(app()).getNextStartedService()) != null);
		assertEquals(RegistrationIntentService.class.getName(), started[0].getComponent().getClassName());
		Robolectric.buildService(RegistrationIntentService.class, started[0]).create().get().onHandleIntent(started[0]);
		waitUntil(() -> server.users().get(0).has("device_token"));
		String token = server.users().get(0).get("device_token").getAsString();

		// The token is made once per install.
		Robolectric.buildService(RegistrationIntentService.class, started[0]).create().get().onHandleIntent(started[0]);
		// The second run sends a second session/token request, with the token from the first.
		waitUntil(() -> server.requests("/sdk/0.9.1/session/token").size() == 2);
		assertEquals(token, server.requests("/sdk/0.9.1/session/token").get(1).json().get("device_token").getAsString());
	}
}

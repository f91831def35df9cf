/*
 * Drives the Profile and Analytics calls after the app's start and reads the results back from the
 * user record kept by the StubServer. Valid values must appear in the profile. Values the SDK
 * ignores must send no further profile update and no activity. The tracking-identifier test sets
 * an external id and then resets it, which makes a second server user. The analytics test logs
 * notification opens one at a time and as a list.
 */
package com.melbero.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.melbero.android.sdk.callbacks.ActiveTrackingIdentifierCallback;
import com.melbero.android.sdk.services.Profile;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jp.co.albelio.android.coupon.AppTestBase;

public class ProfileCallsTest extends AppTestBase {

	private static final String UPDATE = "/sdk/0.9.1/profile/update";

	@Before
	public void awaitStart() {
		// The start is done once its user exists and its wifi SSID fetch has arrived.
		waitUntil(() -> !server.users().isEmpty() && !server.requests("/sdk/0.9.1/zone/wifi_ap/ssid").isEmpty());
	}

	private static JsonObject user() {
		return server.users().get(0);
	}

	private static JsonObject profile() {
		return user().getAsJsonObject("profile");
	}

	@Test
	public void profileSettersUpdateTheUserAndIgnoredValuesSendNothing() {
		Calendar birthday = Calendar.getInstance();
		birthday.set(1990, Calendar.MARCH, 4);
		Map<String, String> custom = new HashMap<String, String>();
		custom.put("region_id", "13");
		// A 300-character identifier is built, and the assertion below expects only 255 characters
		// of it on the server.
		char[] longId = new char[300];
		Arrays.fill(longId, 'x');
		MelberoServices.Profile.setUserGender(Profile.FEMALE);
		MelberoServices.Profile.setUserBirthday(birthday.getTime());
		MelberoServices.Profile.setUserCustomData(custom);
		MelberoServices.Profile.setUserLanguage("ja");
		MelberoServices.Profile.setUserIdentifier(new String(longId));
		MelberoServices.Profile.setPushNotificationDeviceToken("token-1");
		waitUntil(() -> profile().has("gender") && profile().has("birthday") && profile().has("extra_data")
				&& profile().has("external_user_id") && profile().get("lang").getAsString().equals("ja") && user().has("device_token"));
		// Profile.FEMALE reaches the server as 2, and the birthday as a yyyy-MM-dd string.
		assertEquals(2, profile().get("gender").getAsInt());
		assertEquals("1990-03-04", profile().get("birthday").getAsString());
		assertEquals("13", profile().getAsJsonObject("extra_data").get("region_id").getAsString());
		assertEquals(255, profile().get("external_user_id").getAsString().length());
		assertEquals("token-1", user().get("device_token").getAsString());

		// The update count is taken before the ignored values, so any extra profile/update would
		// show as a larger count. idleFor(200) gives such a request time to arrive.
		int updates = server.requests(UPDATE).size();
		// Gender 5, a null birthday, an empty map, empty strings, a null token and an empty
		// notification id are each expected to be dropped without a request.
		MelberoServices.Profile.setUserGender(5);
		MelberoServices.Profile.setUserBirthday(null);
		MelberoServices.Profile.setUserCustomData(Collections.<String, String>emptyMap());
		MelberoServices.Profile.setUserLanguage("");
		MelberoServices.Profile.setUserIdentifier("");
		MelberoServices.Profile.setPushNotificationDeviceToken(null);
		MelberoServices.Analytics.logEventNotificationOpened("");
		idleFor(200);
		assertEquals(updates, server.requests(UPDATE).size());
		assertFalse(user().has("operations/activities"));
	}

	@Test
	public void trackingIdentifierIsSetAndReset() {
		final boolean[] succeeded = new boolean[1];
		MelberoServices.Profile.setActiveTrackingIdentifier("external-7", new ActiveTrackingIdentifierCallback() {
			@Override
			public void onSuccess() {
				succeeded[0] = true;
			}

			@Override
			public void onFailure() {
			}
		});
		waitUntil(() -> succeeded[0]);
		assertEquals("external-7", user().get("tracking_id").getAsString());
		assertEquals("external-7", MelberoServices.Profile.getActiveTrackingIdentifier());

		MelberoServices.Profile.resetActiveTrackingIdentifierWithCompletion(null);
		// Reset makes a second user on the server, and that user's tracking id becomes the active
		// one.
		waitUntil(() -> server.users().size() == 2 && !"external-7".equals(MelberoServices.Profile.getActiveTrackingIdentifier()));
		assertEquals(server.users().get(1).get("tracking_id").getAsString(), MelberoServices.Profile.getActiveTrackingIdentifier());
	}

	@Test
	public void notificationsOpenedAreLoggedForOneIdAndForAList() {
		MelberoServices.Analytics.logEventNotificationOpened("n-1");
		MelberoServices.Analytics.logEventNotificationOpened(Arrays.asList("n-2", "n-3"));
		waitUntil(() -> user().has("operations/activities") && user().getAsJsonArray("operations/activities").size() == 2);
		// The two posts may arrive in either order.
		JsonArray posts = user().getAsJsonArray("operations/activities");
		// The list post is the one whose activities array has two entries. If post 0 has two,
		// listed is 0 and the single n-1 post is at index 1 - listed = 1.
		int listed = posts.get(0).getAsJsonObject().getAsJsonArray("activities").size() == 2 ? 0 : 1;
		JsonArray list = posts.get(listed).getAsJsonObject().getAsJsonArray("activities");
		assertEquals("n-3", list.get(1).getAsJsonObject().get("notification_id").getAsString());
		assertTrue(posts.get(1 - listed).toString().contains("\"n-1\""));
	}
}

package com.melbero.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import jp.co.albelio.android.coupon.AppBean;
import jp.co.albelio.android.coupon.AppTestBase;
import jp.co.albelio.android.coupon.activity.SplashActivity;

@Config(application = GeofenceTest.PlacedApp.class)
public class GeofenceTest extends AppTestBase {

	private static final List<String> FENCE_KEY = Collections.singletonList("11-31-21");
	private static final String FETCH = "/sdk/0.9.1/program/fence";

	private LocationManager locationManager;

	/**
	 * The device is a kilometre from the Shinjuku fence, with the location permissions, before the
	 * app starts, since the SDK's callbacks run on the HTTP client's threads. The SDK's clock is
	 * Robolectric's: it is set to the server's wall-clock time.
	 */
	public static class PlacedApp extends AppBean {
		@Override
		public void onCreate() {
			SystemClock.setCurrentTimeMillis(new Date().getTime());
			shadowOf(this).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
			shadowOf((LocationManager) getSystemService(LOCATION_SERVICE)).simulateLocation(location(35.6991, 139.7001));
			super.onCreate();
		}
	}

	@Before
	public void startFetchesTheFences() {
		locationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		// The user's creation and the loyalty setting each fetch the fences.
		waitUntil(() -> server.requests(FETCH).size() == 2);
		settle();
		assertEquals(1, LocalDatabase.FenceTable.loadFences(FENCE_KEY).size());
		idleFor(100);
	}

	private static Location location(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	/** Runs the fence service with the intent the receiver started it with. */
	private static Intent runFenceService() {
		final Intent[] started = new Intent[1];
		// The push registration service started by the SDK's start is passed over.
		waitUntil(() -> (started[0] = shadowOf(app()).getNextStartedService()) != null
				&& started[0].getComponent().getClassName().equals(FenceIntentService.class.getName()));
		Robolectric.buildService(FenceIntentService.class, started[0]).create().get().onHandleIntent(started[0]);
		return started[0];
	}

	@Test
	public void enteringAFenceNotifiesItsShopAndActivatesIt() {
		// A fence lasts its program's day, in milliseconds, not 86 seconds.
		idleFor(100000);
		shadowOf(locationManager).simulateLocation(location(35.6901, 139.7001));
		assertEquals("ACTION_MELBERO_FENCE", runFenceService().getAction());
		idleFor(100);

		NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> posted = shadowOf(notifications).getAllNotifications();
		assertEquals(1, posted.size());
		Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
		assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("1000001", open.getStringExtra("shop_id"));
		assertEquals("1000001001", open.getStringExtra("coupon_id"));
		assertEquals("n-11", open.getStringExtra("notification_id"));
		assertTrue(server.users().get(0).getAsJsonArray("operations/activities").toString().contains("notification.activate"));
		assertTrue(LocalDatabase.FenceTable.loadFences(FENCE_KEY).isEmpty());
	}

	@Test
	public void pullAlarmAndBootFetchTheFencesAgain() {
		AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		Intent pull = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals("ACTION_MELBERO_PULL_FENCE", pull.getAction());

		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app(), FenceWakefulReceiver.class));
		idleFor(10);
		assertEquals("ACTION_MELBERO_PULL_FENCE", runFenceService().getAction());
		waitUntil(() -> server.requests(FETCH).size() == 3);
	}

	@Test
	public void aFailedFetchRemovesTheFencesWithTheirTable() throws Exception {
		server.stop();
		try {
			app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app(), FenceWakefulReceiver.class));
			idleFor(10);
			runFenceService();
			waitUntil(() -> LocalDatabase.FenceTable.loadFences(FENCE_KEY).isEmpty());
		} finally {
			server.restart();
		}
		// Entering the fence now wakes no fence service that would find nothing stored.
		shadowOf(locationManager).simulateLocation(location(35.6901, 139.7001));
		idleFor(100);
		Intent started;
		while ((started = shadowOf(app()).getNextStartedService()) != null) {
			assertNotEquals(FenceIntentService.class.getName(), started.getComponent().getClassName());
		}
	}
}

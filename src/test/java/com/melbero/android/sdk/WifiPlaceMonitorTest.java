/*
 * Exercises the SDK's wifi place monitoring. The app's start fetches the watched SSIDs into
 * LocalDatabase, and the test starts monitoring with a callback that records entered and exited
 * BSSIDs. Each scanned() call sets scan results and broadcasts SCAN_RESULTS_AVAILABLE_ACTION. The
 * tests then check entry and exit by signal level, the zone activities posted, their holding while
 * the server is down, the reuse of stored lists on a second start, and the orientation sample sent
 * near an access point.
 */
package com.melbero.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.support.annotation.NonNull;

import com.google.gson.JsonArray;
import com.melbero.android.sdk.callbacks.PlaceCallback;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.albelio.android.coupon.AppTestBase;

public class WifiPlaceMonitorTest extends AppTestBase {

	private static final String AP = "00:11:22:33:44:55";
	private static final String SSIDS = "/sdk/0.9.1/zone/wifi_ap/ssid";
	private static final String LEVELS = "/sdk/0.9.1/zone/wifi_ap/levels";
	private static final String ZONE = "/sdk/0.9.1/zone/offline/activities";
	private static final String SENSOR = "/sdk/0.9.1/data/sensor";

	/**
	 * These lists are filled by the callback below and start empty in each test instance.
	 */
	private final List<String> entered = new ArrayList<String>();
	private final List<String> exited = new ArrayList<String>();
	private final PlaceCallback callback = new PlaceCallback() {
		@Override
		public void didEnterForPlaceId(@NonNull String placeId) {
			entered.add(placeId);
		}

		@Override
		public void didExitForPlaceId(@NonNull String placeId) {
			exited.add(placeId);
		}
	};

	/** The app's start has fetched and kept the watched SSIDs; the test's callback listens. */
	@Before
	public void startMonitoring() {
		// Waits for the single SSID fetch and for the table read to return true.
		waitUntil(() -> server.requests(SSIDS).size() == 1 && LocalDatabase.EntryListTable.loadItems(new ArrayList<ValidWifi>()));
		MelberoServices.Monitoring.start(callback);
		// The scan that the start asks for comes back before the test's own.
		idleFor(10);
	}

	/**
	 * Fills only the SSID, BSSID and level fields that the monitor reads in these tests.
	 */
	private static ScanResult ap(String ssid, String bssid, int level) {
		ScanResult result = new ScanResult();
		result.SSID = ssid;
		result.BSSID = bssid;
		result.level = level;
		return result;
	}

	private static void scanned(ScanResult... results) {
		shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(results));
		app().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		// idleFor(10) lets the main looper deliver the broadcast before the caller checks
		// anything.
		idleFor(10);
	}

	private static String zoneEvent(int i) {
		// Returns the first activity of the i-th zone post as JSON text, for contains checks.
		return server.requests(ZONE).get(i).json().getAsJsonArray("activities").get(0).getAsJsonObject().toString();
	}

	@Test
	public void anApRisingOverItsLevelEntersAndFallingBelowExits() {
		// For CouponFreeWiFi, -65 counts as inside and -80 as outside, as the entry and exit below
		// show. OtherNet at -30 is stronger but not watched, so it never appears in the levels
		// request.
		scanned(ap("CouponFreeWiFi", AP, -65), ap("OtherNet", "aa:bb:cc:dd:ee:ff", -30));
		waitUntil(() -> entered.contains(AP) && server.requests(ZONE).size() == 1);
		assertTrue(MelberoServices.Monitoring.isInsidePlace());
		assertTrue(zoneEvent(0).contains("\"in_zone\":true"));
		assertFalse(server.requests(LEVELS).get(0).body.contains("OtherNet"));
		waitUntil(() -> !server.requests("/sdk/0.9.1/data/signal").isEmpty());

		scanned(ap("CouponFreeWiFi", AP, -80));
		waitUntil(() -> exited.contains(AP) && server.requests(ZONE).size() == 2);
		assertFalse(MelberoServices.Monitoring.isInsidePlace());
		assertTrue(zoneEvent(1).contains("\"in_zone\":false"));
		// The levels are fetched once, on entry, and the exit uses them without a second request.
		assertEquals(1, server.requests(LEVELS).size());
	}

	@Test
	public void anSsidThatIsNotWatchedDoesNothing() {
		scanned(ap("OtherNet", "aa:bb:cc:dd:ee:ff", -30));
		idleFor(200);
		assertTrue(entered.isEmpty());
		assertTrue(server.requests(LEVELS).isEmpty());
		assertFalse(MelberoServices.Monitoring.isInsidePlace());
	}

	@Test
	public void eventsWaitWhileTheServerIsDownAndGoWhenConnected() throws Exception {
		scanned(ap("CouponFreeWiFi", AP, -65));
		waitUntil(() -> entered.contains(AP) && server.requests(ZONE).size() == 1);
		// The entry's answer arrives before the server goes down.
		settle();
		server.stop();
		try {
			scanned(ap("CouponFreeWiFi", AP, -80));
			// With the server down, the exit is kept in the activity table rather than dropped.
			waitUntil(() -> exited.contains(AP) && LocalDatabase.ActivityTable.hasActivities());
		} finally {
			server.restart();
		}
		// A connectivity broadcast makes the SDK send the kept activity, which empties the table.
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitUntil(() -> server.requests(ZONE).size() == 2 && !LocalDatabase.ActivityTable.hasActivities());
		assertTrue(zoneEvent(1).contains("\"in_zone\":false"));
	}

	@Test
	public void aSecondStartReadsTheListsFromTheTables() {
		scanned(ap("CouponFreeWiFi", AP, -65));
		waitUntil(() -> entered.size() == 1);
		// stop clears the inside state. The second start reads the SSIDs and levels from the
		// tables, so both request counts stay at 1.
		MelberoServices.Monitoring.stop();
		assertFalse(MelberoServices.Monitoring.isInsidePlace());

		MelberoServices.Monitoring.start(callback);
		scanned(ap("CouponFreeWiFi", AP, -65));
		waitUntil(() -> entered.size() == 2);
		assertEquals(1, server.requests(SSIDS).size());
		assertEquals(1, server.requests(LEVELS).size());
	}

	@Test
	public void nearAnApTheDevicesTurnIsSentFromTheAccelerometerAndCompass() throws Exception {
		ShadowSensorManager sensors = shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE));
		Sensor compass = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors.addSensor(compass);
		sensors.addSensor(accelerometer);
		// The tracker is made anew on this application, which has no linear acceleration sensor.
		setField(SdkCore.getInstance().monitoringService, "motionSensorTracker", null);
		scanned(ap("CouponFreeWiFi", AP, -50));
		// A sensor listener is registered once the AP is seen at -50.
		waitUntil(() -> !sensors.getListeners().isEmpty());

		// North along the device's y axis, the device turned 60 degrees about it.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(compass, new float[] {0, 30, 0}).build(), compass);
		// Gravity of 9.81 is split by the 60-degree turn: 9.81·sin 60 ≈ 8.496 on x and 9.81·cos 60
		// = 4.905 on z.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {8.496f, 0, 4.905f}).build(), accelerometer);
		MelberoServices.Monitoring.stop();
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(compass, new float[] {0, 30, 0}).build(), compass);
		waitUntil(() -> server.requests(SENSOR).size() == 1);

		// w, x, y, z
		JsonArray turn = server.requests(SENSOR).get(0).json().getAsJsonArray("samples").get(0).getAsJsonObject().getAsJsonArray("r");
		// A 60-degree turn about y gives w = cos 30 ≈ 0.866 and a y part of magnitude sin 30 =
		// 0.5, here negative, with x and z at 0.
		assertEquals(0.866, turn.get(0).getAsDouble(), 0.01);
		assertEquals(0, turn.get(1).getAsDouble(), 0.01);
		assertEquals(-0.5, turn.get(2).getAsDouble(), 0.01);
		assertEquals(0, turn.get(3).getAsDouble(), 0.01);
	}
}

/*
 * Tracks entry into and exit from Wi-Fi zones for the Access Points the server names. Each
 * scan-result broadcast goes to onScanResults. It keeps only Access Points whose SSID is in
 * validWifis, fills zones from ExpiringValueTable or the server, and passes every zone record its
 * new level through applyLevel. applyLevel turns threshold crossings into callback calls and
 * zone-event uploads, adds signal samples, and starts or stops motion sensor tracking per BSSID.
 * start sets the callback, registers the receiver, loads the watched SSID list and asks for a
 * scan; stop removes the receiver and clears zone and sensor state.
 */
package com.melbero.android.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.melbero.android.sdk.callbacks.PlaceCallback;
import com.melbero.android.sdk.services.Monitoring;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Monitoring implementation: watches the Wi-Fi scan results for the Access Points the server names
 * and tells the callback and the server when one enters or leaves its zone.
 */
final class WifiPlaceMonitor implements Monitoring {

    /**
     * The lowest level a scan reports; an Access Point missing from a scan gets it.
     */
    private static final int OUT_OF_RANGE_RSSI = -127;

    /**
     * Replaced on every start and never cleared by stop; applyLevel checks it for null, so scans
     * before any start still update zones without notifying.
     */
    private PlaceCallback callback;
    private MotionSensorTracker motionSensorTracker;
    /**
     * Pairs register and unregister so a second start doesn't register twice, and a stop without
     * start doesn't unregister a receiver that Android doesn't know, which throws
     * IllegalArgumentException.
     */
    private boolean listening;

    /**
     * The SSIDs worth watching, from EntryListTable or the server.
     */
    private final List<ValidWifi> validWifis = new ArrayList<>();

    /**
     * The record of each watched Access Point by BSSID; {@code active} tells it is in its zone.
     */
    private final Map<String, WifiApFull> zones = new HashMap<>();

    /**
     * One growing signal report per BSSID; each applyLevel for a flagged SSID appends a sample and
     * sends the whole report, and stop leaves this map as it is.
     */
    private final Map<String, WifiScanReport> reports = new HashMap<>();

    /**
     * BSSIDs for which ACTION_START_SERVICE has been sent and no ACTION_STOP_SERVICE since; the
     * Set's add and remove results make each start and stop fire once per crossing.
     */
    private final Set<String> sensorBssids = new HashSet<>();

    /**
     * Runs on each SCAN_RESULTS_AVAILABLE broadcast and reads the latest results from WifiManager,
     * so every finished scan, ours or another app's, is applied.
     */
    private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onScanResults(getWifiManager().getScanResults());
        }
    };

    /**
     * An empty zones map, as right after stop, gives false.
     */
    @Override
    public boolean isInsidePlace() {
        for (WifiApFull ap : zones.values()) {
            if (ap.active)
                return true;
        }
        return false;
    }

    @Override
    public void start(PlaceCallback callback) {
        // Set before the receiver is registered, so the first scan result already reports to the
        // new callback.
        this.callback = callback;
        if (!listening) {
            SdkCore.getInstance().getContext().registerReceiver(scanReceiver,
                    new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            listening = true;
        }

        // When loadItems returns false, the list is fetched from the server; until that reply
        // arrives validWifis matches nothing, so earlier scans are ignored.
        if (!LocalDatabase.EntryListTable.loadItems(validWifis)) {
            ApiRequests.fetchPartialWifiAps(new ApiRequests.ApiCallback<JsonArray>() {
                @Override
                public void onSuccess(@NonNull JsonArray data) {
                    List<ValidWifi> fetched = new Gson().fromJson(data, new TypeToken<List<ValidWifi>>() {}.getType());
                    if (fetched != null) {
                        LocalDatabase.EntryListTable.saveItems(fetched);
                        // The fetched list is saved first and then replaces the in-memory one, so
                        // a later start finds it in EntryListTable.
                        validWifis.clear();
                        validWifis.addAll(fetched);
                    }
                }

                @Override
                public void onError(@NonNull InternalException ie, @NonNull String body) {
                    // nothing to watch until the next start
                }
            });
        }

        // Only requests a scan; its results arrive later through scanReceiver.
        getWifiManager().startScan();
    }

    @Override
    public void stop() {
        if (listening) {
            SdkCore.getInstance().getContext().unregisterReceiver(scanReceiver);
            listening = false;
        }
        // Sent even when no BSSID was being tracked, so motion tracking ends on every stop.
        getMotionSensorTracker().handleAction("ACTION_STOP_PROMPTLY_SERVICE", null, 0);
        // Clearing both sets means the next start looks every Access Point up again and sends a
        // fresh ACTION_START_SERVICE for any that are above the sensor threshold.
        sensorBssids.clear();
        zones.clear();
    }

    private WifiManager getWifiManager() {
        return (WifiManager) SdkCore.getInstance().getContext().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Created lazily because it needs the SDK context, which is only read on first use.
     */
    private MotionSensorTracker getMotionSensorTracker() {
        if (motionSensorTracker == null)
            motionSensorTracker = new MotionSensorTracker(SdkCore.getInstance().getContext());
        return motionSensorTracker;
    }

    /**
     * Linear search for the first exact SSID match; entries with a null SSID are skipped, and null
     * is returned when nothing matches.
     */
    private ValidWifi findValidWifi(String ssid) {
        for (ValidWifi validWifi : validWifis) {
            if (validWifi.ssid != null && validWifi.ssid.equals(ssid))
                return validWifi;
        }
        return null;
    }

    /**
     * Applies one scan: known records get the new level at once, unknown watched Access Points are
     * looked up in ExpiringValueTable, then on the server.
     */
    private void onScanResults(List<ScanResult> results) {
        // The levels are kept per BSSID, and the server callback below captures this map and now,
        // so a late reply applies this scan's values.
        final Map<String, Integer> levels = new HashMap<>();
        List<WifiAp> seen = new ArrayList<>();
        List<NetworkEntry> unknown = new ArrayList<>();
        if (results != null) {
            for (ScanResult result : results) {
                if (findValidWifi(result.SSID) != null) {
                    levels.put(result.BSSID, result.level);
                    seen.add(new WifiAp(result.SSID, result.BSSID));
                    // Only BSSIDs without a zone record are looked up; known ones just get the new
                    // level further down.
                    if (!zones.containsKey(result.BSSID))
                        unknown.add(new NetworkEntry(result.BSSID));
                }
            }
        }

        // Records found in the local table join zones before the levels are applied, so they take
        // part in this scan without waiting for the server.
        for (WifiApFull stored : LocalDatabase.ExpiringValueTable.loadEntries(unknown, false)) {
            zones.put(stored.bssid, stored);
        }

        // Missing are the Access Points still unknown after the table lookup. For example, with A
        // known, B only in the table and C in neither, only C is sent.
        List<WifiAp> missing = new ArrayList<>();
        for (WifiAp ap : seen) {
            if (!zones.containsKey(ap.bssid))
                missing.add(ap);
        }

        final double now = System.currentTimeMillis() / 1000.0;
        // Iterates over a copy of the values, and every record gets a level. If A (level -60) is
        // seen and D is in zones but absent from the scan, A gets -60 and D gets OUT_OF_RANGE_RSSI
        // (-127), which can make D leave its zone.
        for (WifiApFull ap : new ArrayList<>(zones.values())) {
            Integer level = levels.get(ap.bssid);
            applyLevel(ap, level != null ? level : OUT_OF_RANGE_RSSI, now);
        }

        ApiRequests.sendWifiAps(missing, new ApiRequests.ApiCallbackWithData<JsonArray, List<WifiAp>>() {
            @Override
            public void onSuccess(@NonNull JsonArray response, @NonNull List<WifiAp> data) {
                // Replies are saved to ExpiringValueTable so the next scan finds them locally
                // instead of asking the server again.
                List<WifiApFull> fetched = new Gson().fromJson(response, new TypeToken<List<WifiApFull>>() {}.getType());
                if (fetched != null) {
                    LocalDatabase.ExpiringValueTable.saveEntries(fetched);
                    for (WifiApFull ap : fetched) {
                        // an earlier scan's lookup may have brought it already
                        if (zones.containsKey(ap.bssid))
                            continue;
                        zones.put(ap.bssid, ap);
                        Integer level = levels.get(ap.bssid);
                        applyLevel(ap, level != null ? level : OUT_OF_RANGE_RSSI, now);
                    }
                }
            }

            @Override
            public void onError(@NonNull InternalException ie, @NonNull List<WifiAp> data, @NonNull String body) {
                // looked up again with the next scan
            }
        });
    }

    /**
     * Sets the level of one Access Point and tells what changed: its zone, its signal report and
     * the motion sensor tracking.
     */
    private void applyLevel(WifiApFull ap, int rssi, double now) {
        // Level and time are written before the threshold test, which presumably reads them from
        // the record.
        ap.rssi = rssi;
        ap.timeInS = now;
        boolean inZone = ap.isAboveThreshold();

        // Only a change of state notifies, so repeated scans inside or outside a zone produce no
        // events; the BSSID is used as the place id.
        if (inZone != ap.active) {
            ap.active = inZone;
            if (callback != null) {
                if (inZone)
                    callback.didEnterForPlaceId(ap.bssid);
                else
                    callback.didExitForPlaceId(ap.bssid);
            }

            // Each crossing is sent as its own batch holding one event with this scan's level and
            // time.
            ActivityBatch<ZoneEvent> batch = new ActivityBatch<>(now);
            batch.activities.add(new ZoneEvent(rssi, now, inZone));
            ApiRequests.sendZoneEvents(batch, batch, new ApiRequests.ApiCallbackWithData<JsonObject, ActivityBatch<ZoneEvent>>() {
                @Override
                public void onSuccess(@NonNull JsonObject response, @NonNull ActivityBatch<ZoneEvent> data) {
                }

                @Override
                public void onError(@NonNull InternalException ie, @NonNull ActivityBatch<ZoneEvent> data, @NonNull String body) {
                    // kept for the upload on the next connectivity change
                    Gson gson = new Gson();
                    // On failure every event of the batch is stored as JSON in ActivityTable
                    // instead.
                    for (ZoneEvent event : data.activities) {
                        LocalDatabase.ActivityTable.saveActivity(gson.toJsonTree(event).getAsJsonObject());
                    }
                }
            });
        }

        // The SSID's watched entry decides whether signal samples are sent; an SSID no longer in
        // validWifis gets none.
        ValidWifi validWifi = findValidWifi(ap.ssid);
        if (validWifi != null && validWifi.sendRssiData) {
            WifiScanReport report = reports.get(ap.bssid);
            if (report == null) {
                report = new WifiScanReport(now, ap.ssid, ap.bssid);
                reports.put(ap.bssid, report);
            }
            report.samples.add(new ZoneEvent(rssi, now, inZone));
            ApiRequests.sendDataSignal(report, new ApiRequests.ApiCallbackWithData<JsonObject, String>() {
                @Override
                public void onSuccess(@NonNull JsonObject response, @NonNull String data) {
                }

                @Override
                public void onError(@NonNull InternalException ie, @NonNull String data, @NonNull String body) {
                }
            });
        }

        // Tracking starts with a deadline of now plus backgroundTimeLimit seconds in milliseconds,
        // for example 300 gives 300000 ms later. It stops once the level drops below the sensor
        // threshold, including the -127 given to an Access Point missing from a scan.
        if (ap.isAboveSensorThreshold()) {
            if (sensorBssids.add(ap.bssid))
                getMotionSensorTracker().handleAction("ACTION_START_SERVICE", ap.bssid,
                        System.currentTimeMillis() + ap.backgroundTimeLimit * 1000L);
        } else if (sensorBssids.remove(ap.bssid)) {
            getMotionSensorTracker().handleAction("ACTION_STOP_SERVICE", ap.bssid, 0);
        }
    }
}

/*
 * Upload body pairing one access point's ssid and bssid with a send time in fractional seconds and
 * its buffered zone events. sendDataSignal moves the events into a fresh instance before sending.
 */
package com.melbero.android.sdk;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

final class WifiScanReport {
    @SerializedName("current_time")
    double currentTime;

    @SerializedName("ssid")
    String ssid;

    @SerializedName("bssid")
    String bssid;

    @SerializedName("samples")
    List<ZoneEvent> samples = new ArrayList<>();

    public WifiScanReport(double currentTime, String ssid, String bssid) {
        this.currentTime = currentTime;
        this.ssid = ssid;
        this.bssid = bssid;
    }
}

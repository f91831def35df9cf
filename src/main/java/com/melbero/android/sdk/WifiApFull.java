package com.melbero.android.sdk;

import com.google.gson.annotations.SerializedName;

/**
 * Internal library Class use to register to Melbero Wi-Fi Access Points.
 */
final class WifiApFull {
    @SerializedName("ssid") final String ssid;
    @SerializedName("bssid") final String bssid;

    @SerializedName("occurred_at") double timeInS;

    int rssi;

    @SerializedName("level") int threshold;
    @SerializedName("level_for_sensor") int sensorThreshold;
    @SerializedName("bg_time_limit") long backgroundTimeLimit;
    @SerializedName("send_sensor_reports") boolean sendSensorReports;

    boolean active;

    public WifiApFull(String ssid, String bssid) {
        this.ssid = ssid;
        this.bssid = bssid;
    }

    /**
     * Returns {@code true} if the RSSI is above the background threshold set by the server.
     */
    public boolean isAboveThreshold() {
        // The comparison is inclusive, so an RSSI equal to the threshold counts. For example, rssi
        // -70 against threshold -70 gives true.
        return rssi >= threshold;
    }

    /**
     * Returns {@code true} if the RSSI is above the sensor data chosen threshold set by the server.
     */
    public boolean isAboveSensorThreshold() {
        // This is always false when sendSensorReports is off, whatever the RSSI.
        return sendSensorReports && rssi >= sensorThreshold;
    }

    @Override
    public String toString() {
        return "WifiApFull{" +
                "ssid='" + ssid + '\'' +
                ", bssid='" + bssid + '\'' +
                ", rssi=" + rssi +
                ", timeInS=" + timeInS +
                ", threshold=" + threshold +
                ", sensorThreshold=" + sensorThreshold +
                ", backgroundTimeLimit=" + backgroundTimeLimit +
                ", sendSensorReports=" + sendSensorReports +
                '}';
    }
}

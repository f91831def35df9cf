package com.melbero.android.sdk;

/**
 * Internal library Class: a watched Wi-Fi Access Point seen in a scan, as sent to the server.
 */
final class WifiAp {
    final String ssid;
    final String bssid;

    WifiAp(String ssid, String bssid) {
        this.ssid = ssid;
        this.bssid = bssid;
    }
}

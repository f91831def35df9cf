package com.melbero.android.sdk;

/**
 * Internal library Class: the key (the BSSID) of a stored Wi-Fi Access Point record.
 */
final class NetworkEntry {
    final String code;

    NetworkEntry(String code) {
        this.code = code;
    }
}

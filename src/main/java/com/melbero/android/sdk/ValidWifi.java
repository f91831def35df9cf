package com.melbero.android.sdk;

import com.google.gson.annotations.SerializedName;

/**
 * Internal library Class use to register to Melbero WiFi Access Points.
 */
final class ValidWifi {
    private static final String TAG = ValidWifi.class.getSimpleName();

    /**
     * Gson fills these fields from the "ssid" and "send_reports" keys, because no constructor sets
     * them.
     */
    @SerializedName("ssid") String ssid;
    @SerializedName("send_reports") boolean sendRssiData;

    @Override
    public String toString() {
        return "ValidWifi{" +
                "ssid='" + ssid + '\'' +
                ", sendRssiData=" + sendRssiData +
                '}';
    }
}

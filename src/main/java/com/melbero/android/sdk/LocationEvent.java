/*
 * Immutable Gson data holder for one location report. It holds an event label, a time value, the
 * Wi-Fi network name and BSSID, and a coordinate with its accuracy. Each field is emitted under
 * the snake_case key named in its SerializedName annotation.
 */
package com.melbero.android.sdk;

import com.google.gson.annotations.SerializedName;

/**
 * Internal library Class use to report location changes to Melbero.
 */
final class LocationEvent {

    @SerializedName("event") final String event;
    @SerializedName("occurred_at") final double occurredAt;
    @SerializedName("ssid") final String ssid;
    @SerializedName("bssid") final String bssid;
    @SerializedName("latitude") final double latitude;
    @SerializedName("longitude") final double longitude;
    @SerializedName("accuracy") final float accuracy;

    public LocationEvent(String event, double occurredAt, String ssid, String bssid, double latitude,
                         double longitude, float accuracy) {
        this.event = event;
        this.occurredAt = occurredAt;
        this.ssid = ssid;
        this.bssid = bssid;
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
    }


}

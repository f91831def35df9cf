/*
 * An immutable zone-presence record holding the RSSI, a timestamp and an in-zone flag. It also
 * serialises constant state and event values that are the same for every instance.
 */
package com.melbero.android.sdk;

import com.google.gson.annotations.SerializedName;

final class ZoneEvent {

    @SerializedName("state")
    final int state = 3;

    @SerializedName("event")
    final int event = 4;

    @SerializedName("in_zone")
    final boolean inZone;

    @SerializedName("rssi")
    final int rssi;

    @SerializedName("occurred_at")
    final double occurredAt;

    public ZoneEvent(final int rssi, final double occurredAt, final boolean inZone) {
        this.inZone = inZone;
        this.rssi = rssi;
        this.occurredAt = occurredAt;
    }

}

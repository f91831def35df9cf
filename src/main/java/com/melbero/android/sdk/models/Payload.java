/*
 * Parcelable holder for a push notification payload: a notification id, an alert text and a string
 * map of custom data. writeToParcel flattens it as id, then alert, then the entry count, then
 * alternating key and value strings. The Parcel constructor reads that same sequence back, so the
 * two must change together. CREATOR lets Android rebuild instances from a Parcel when the object
 * is passed between components.
 */
package com.melbero.android.sdk.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

/**
 * Clase que agrupa los datos obtenidos recibidos como payload en las notificaciones Push.
 */
public final class Payload implements Parcelable {
    public static final String ACTION_FENCES_TRIGGERED = "ACTION_FENCES_TRIGGERED";

    public static final String EXTRA_PAYLOAD = "EXTRA_PAYLOAD";
    private final HashMap<String, String> customData;
    private final String notificationId;
    private final String alert;

    public Payload(String notificationId, String alert) {
        this.notificationId = notificationId;
        this.alert = alert;
        customData = new HashMap<>();
    }

    public String getAlert() {
        return alert;
    }

    /**
     * Returns the internal map itself rather than a copy, so callers add custom data by mutating
     * it.
     */
    public HashMap<String, String> getCustomData() {
        return customData;
    }

    public String getNotificationId() {
        return notificationId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(notificationId);
        dest.writeString(alert);
        dest.writeInt(customData.size());
        for (Map.Entry<String, String> entry : customData.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }
    }

    protected Payload(Parcel in) {
        customData = new HashMap<>();
        notificationId = in.readString();
        alert = in.readString();
        // The count written first says how many key/value pairs follow; a count of zero leaves the
        // map empty.
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            customData.put(in.readString(), in.readString());
        }
    }

    public static final Creator<Payload> CREATOR = new Creator<Payload>() {
        @Override
        public Payload createFromParcel(Parcel in) {
            return new Payload(in);
        }

        @Override
        public Payload[] newArray(int size) {
            return new Payload[size];
        }
    };
}

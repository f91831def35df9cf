/*
 * Gson-serialized envelope that pairs a growable list of activity records with one time value,
 * emitted under the keys activities and current_time.
 */
package com.melbero.android.sdk;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

final class ActivityBatch<T> {
    @SerializedName("activities") final List<T> activities = new ArrayList<>();

    @SerializedName("current_time") final double currentTime;

    public ActivityBatch(double currentTime) {
        this.currentTime = currentTime;
    }
}

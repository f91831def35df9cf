/*
 * Upload body for motion data: a send time in fractional seconds and the list of samples gathered
 * since the last upload.
 */
package com.melbero.android.sdk;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

final class SensorReport {
    @SerializedName("current_time")
    double currentTime;

    @SerializedName("samples")
    List<SensorSample> samples = new ArrayList<>();

    public SensorReport() {
    }

    /**
     * New list holding the same sample objects; they are already private copies made by addSample.
     */
    static SensorReport copy(SensorReport src) {
        SensorReport r = new SensorReport();
        r.currentTime = src.currentTime;
        r.samples.addAll(src.samples);
        return r;
    }

    /**
     * Copies the sample, so the caller may keep reusing its own instance.
     */
    void addSample(SensorSample s) {
        samples.add(new SensorSample(s));
    }
}

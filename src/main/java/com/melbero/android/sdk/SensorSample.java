/*
 * One sensor reading, serialised under short JSON keys, with four slots each for the geomagnetic,
 * rotation and acceleration values. The copy constructor gives a sample its own arrays.
 */
package com.melbero.android.sdk;

import com.google.gson.annotations.SerializedName;

final class SensorSample {

    @SerializedName("occurred_at")
    double occurredAt;

    @SerializedName("m")
    final double[] geomagnetic;

    @SerializedName("r")
    final float[] rotation;

    @SerializedName("a")
    final double[] acceleration;

    @SerializedName("s")
    int sampleState;

    @SerializedName("sc")
    int stepCount;

    /**
     * The arrays are final and are only created here, so every instance has exactly four slots per
     * array. The contents stay mutable.
     */
    public SensorSample() {
        geomagnetic = new double[4];
        rotation = new float[4];
        acceleration = new double[4];
    }

    /**
     * Copies element by element so that the new sample shares no arrays with the source. A null
     * source throws NullPointerException.
     */
    public SensorSample(final SensorSample sample) {
        this();
        this.occurredAt = sample.occurredAt;
        for (int ix = 0; ix < 4; ix++) {
            this.geomagnetic[ix] = sample.geomagnetic[ix];
            this.rotation[ix] = sample.rotation[ix];
            this.acceleration[ix] = sample.acceleration[ix];
        }
        this.sampleState = sample.sampleState;
        this.stepCount = sample.stepCount;
    }

}

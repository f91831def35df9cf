/*
 * Collects motion sensor readings while at least one caller-registered service holds an unexpired
 * lease, and uploads them in batches. handleAction adds or removes leases and registers the
 * listener. onSensorChanged runs on a dedicated handler thread: it drops expired leases and stores
 * the latest magnetometer, acceleration, rotation and step readings. Once all three core readings
 * have arrived and more than 220 ms have passed, it copies them into a sample. Every hundredth
 * pass, or once idle, the batch is sent through ApiRequests and cleared, and sensors are
 * unregistered while idle. Without a linear-acceleration sensor, it falls back to the raw
 * accelerometer, separates gravity with a low-pass filter, and derives orientation from gravity
 * and the magnetic field.
 */
package com.melbero.android.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class MotionSensorTracker implements SensorEventListener {

    private final static String TAG = MotionSensorTracker.class.getSimpleName();
    private final SensorManager sensorManager;
    private final Handler handler;
    /**
     * When true, the next sensor event unregisters the listener and flushes the batch. It is set
     * when no lease remains, when no accelerometer exists, or after a 401 upload error.
     */
    private boolean idle;

    /**
     * Reused buffer of samples awaiting upload. addSample stores copies, so the single sample
     * object below can be overwritten for each new reading.
     */
    private final SensorReport batch;
    private final SensorSample sample;

    /**
     * Epoch milliseconds of the last recorded sample. The initial 0 lets the first complete set of
     * readings be recorded at once.
     */
    private long lastSampleTime;

    /**
     * Slot 0 is the magnetometer, 1 linear acceleration or accelerometer, 2 rotation vector, and
     * 3, when present, the step detector. Any slot may be null and is then skipped when
     * registering.
     */
    private final Sensor[] sensors;
    private boolean hasAccelerometer;
    private boolean registered;

    // Fallback
    private boolean usingAccelFallback;

    // geomag
    private final float[] geomagnetic;
    /**
     * Both accuracy fields stay -1 until the matching sensor first reports.
     */
    private int geomagneticAccuracy;

    // accel
    private final float[] linearAcceleration;
    private int linearAccuracy;

    // rotation
    private float[] rotationVector;

    // receiving flags
    private boolean received[] = new boolean[]{false, false, false};

    // gravity
    private final float[] gravity;
    /**
     * 3x3 row-major matrix filled by getRotationMatrix in fallback mode and converted by
     * toQuaternion.
     */
    private final float[] rotationMatrix;
    /**
     * Maps each service identifier to its lease expiry in epoch milliseconds; only the first
     * expiry given for an identifier is kept.
     */
    private final Map<String, Long> activeServices;
    /**
     * Scratch list reused on every event, so expired leases are removed after the map iteration
     * ends rather than during it.
     */
    private final List<String> expiredKeys;
    /**
     * Cumulative step detections since construction, never reset on upload; -1 when no step
     * detector is available.
     */
    private int stepCount;

    /**
     * Counts recorded passes, including idle flushes, and drives the upload every 100 passes.
     */
    private int sampleCounter;

    /**
     * Starts a HandlerThread named "sensor" to receive sensor callbacks, then resolves the default
     * sensors; nothing is registered until a start action arrives.
     */
    public MotionSensorTracker(Context context) {
        // initialize everything
        idle = false;
        batch = new SensorReport();
        sample = new SensorSample();
        lastSampleTime = 0;
        hasAccelerometer = false;
        registered = false;
        usingAccelFallback = false;
        geomagnetic = new float[3];
        geomagneticAccuracy = -1;
        linearAcceleration = new float[3];
        linearAccuracy = -1;
        rotationVector = null;
        gravity = new float[3];
        rotationMatrix = new float[9];
        activeServices = new HashMap<>();
        expiredKeys = new ArrayList<>();

        // get thread
        HandlerThread messageThread = new HandlerThread("sensor");
        messageThread.start();
        handler = new Handler(messageThread.getLooper());

        // get sensors
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Step detection needs API 19 or later plus the hardware feature; otherwise the array has
        // three slots and samples carry stepCount -1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_DETECTOR)) {
            // we support step detection

            // Init stats for the counter
            sensors = new Sensor[4];
            sensors[3] = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
            if (sensors[3] != null) stepCount = 0;
            else {
                // We don't have the sensor. Don't collect any info.
                stepCount = -1;
            }
        } else {
            sensors = new Sensor[3];
            stepCount = -1;
        }

        sampleCounter = 0;

        sensors[0] = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        sensors[1] = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        // Without a linear-acceleration sensor, the raw accelerometer fills slot 1 and
        // onSensorChanged separates gravity itself.
        if (sensors[1] == null) {
            // needs fallback!
            usingAccelFallback = true;
            sensors[1] = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (sensors[1] != null) hasAccelerometer = true;
            else {
                // Essential sensor missing, disable us
                hasAccelerometer = false;
                // With no accelerometer at all, hasAccelerometer stays false, so handleAction
                // never registers and the tracker stays inert.
                idle = true;
            }
        } else {
            hasAccelerometer = true;
        }

        sensors[2] = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
    }

    /**
     * The registered flag makes this idempotent. Each sensor uses SENSOR_DELAY_NORMAL and delivers
     * to handler, so onSensorChanged runs on the "sensor" thread.
     */
    private void registerSensors() {
        // register sensors
        if (!registered) {
            registered = true;
            for (Sensor sens : sensors) {
                if (sens != null) {
                    sensorManager.registerListener(this, sens,
                            SensorManager.SENSOR_DELAY_NORMAL, handler);
                }
            }
        }
    }

    // Create a 4-element quaternion from a 3x3 rotation matrix, stored x, y, z, w as a rotation
    // vector is. The source rotation matrix must be orthonomal to begin with.
    private void toQuaternion(float[] matrix, float[] quat) {
        // Each squared component magnitude comes from the diagonal. For example, the identity
        // matrix gives trace=1 and d1=d2=d3=0, so w=1 and the result is (0,0,0,1).
        float trace = (matrix[0] + matrix[4] + matrix[8] + 1) / 4;
        float d1 = (matrix[0] - matrix[4] - matrix[8] + 1) / 4;
        float d2 = (-matrix[0] + matrix[4] - matrix[8] + 1) / 4;
        float d3 = (-matrix[0] - matrix[4] + matrix[8] + 1) / 4;
        // Float rounding can push these slightly below zero; clamping keeps sqrt from returning
        // NaN.
        if (d1 < 0) {
            d1 = 0;
        }
        if (d2 < 0) {
            d2 = 0;
        }
        if (d3 < 0) {
            d3 = 0;
        }
        if (trace < 0) {
            trace = 0;
        }

        float w = (float) Math.sqrt(trace);
        float x = (float) Math.sqrt(d1);
        float y = (float) Math.sqrt(d2);
        float z = (float) Math.sqrt(d3);
        // The largest component keeps its positive sign, and the others take signs from
        // off-diagonal sums or differences that are reliable relative to it.
        if (w >= x && w >= y && w >= z) {
            w *= 1;
            x *= Math.signum(matrix[7] - matrix[5]);
            y *= Math.signum(matrix[2] - matrix[6]);
            z *= Math.signum(matrix[3] - matrix[1]);
        } else if (x >= w && x >= y && x >= z) {
            w *= Math.signum(matrix[7] - matrix[5]);
            x *= 1;
            y *= Math.signum(matrix[3] + matrix[1]);
            z *= Math.signum(matrix[2] + matrix[6]);
        } else if (y >= w && y >= x && y >= z) {
            w *= Math.signum(matrix[2] - matrix[6]);
            x *= Math.signum(matrix[3] + matrix[1]);
            y *= 1;
            z *= Math.signum(matrix[7] + matrix[5]);
        } else if (z >= w && z >= x && z >= y) {
            w *= Math.signum(matrix[3] - matrix[1]);
            x *= Math.signum(matrix[6] + matrix[2]);
            y *= Math.signum(matrix[7] + matrix[5]);
            z *= 1;
        }

        // Renormalizing absorbs clamping and rounding error, so the output is a unit quaternion.
        float norm = (float) Math.sqrt(w * w + x * x + y * y + z * z);

        quat[0] = x / norm;
        quat[1] = y / norm;
        quat[2] = z / norm;
        quat[3] = w / norm;
    }

    /**
     * Mirrors registerSensors and resets registered, so a later start action can register again.
     */
    private void unregisterSensors() {
        if (registered) {
            registered = false;
            for (Sensor sens : sensors) {
                if (sens != null) {
                    sensorManager.unregisterListener(this, sens);
                }
            }
        }
    }

    /**
     * A start action needs an accelerometer, a non-null identifier and a positive expiry; it
     * clears idle and registers. A stop action removes one lease and goes idle when none remain,
     * and a stop-promptly action drops all leases. Neither stop action unregisters here; the next
     * sensor event does that and flushes. Unknown actions are ignored.
     */
    void handleAction(String action, String serviceIdentifier, long expiry) {
        if ("ACTION_START_SERVICE".equals(action)) {

            if (hasAccelerometer && serviceIdentifier != null && expiry > 0) {
                idle = false;
                // A repeated start for an identifier already present keeps the earlier expiry
                // rather than extending it.
                if (!activeServices.containsKey(serviceIdentifier)) {
                    activeServices.put(serviceIdentifier, expiry);
                }
                // register the sensors once (it will only register once and
                // ignore further calls)
                registerSensors();
            }
        } else if ("ACTION_STOP_SERVICE".equals(action)) {
            if (serviceIdentifier != null) {
                activeServices.remove(serviceIdentifier);
                if (activeServices.isEmpty()) idle = true;
            }
        } else if ("ACTION_STOP_PROMPTLY_SERVICE".equals(action)) {
            activeServices.clear();
            idle = true;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent evt) {
        // Holds the tracker's monitor for the whole update, so lease pruning, reading updates and
        // batching happen as one step.
        synchronized (this) {
            // while not idle, we simply pick up the changes
            // after a certain time threshold, we will bundle up the values and
            // send it to the API

            // clear and get a possibly new list of expired keys
            expiredKeys.clear();
            for (Map.Entry<String, Long> entry : activeServices.entrySet()) {
                // Leases are compared with wall-clock milliseconds. An expiry of now+60000 lapses
                // one minute later, on the first sensor event after that.
                if (entry.getValue() < System.currentTimeMillis()) {
                    expiredKeys.add(entry.getKey());
                }
            }
            // clear all expired keys
            if (expiredKeys.size() > 0) {
                for (String key : expiredKeys) {
                    if (activeServices.containsKey(key)) {
                        activeServices.remove(key);
                    }
                }
            }
            // Also covers the case where no lease was ever added.
            if (activeServices.size() == 0) idle = true;

            // While idle, the event's values are discarded and only the flush below can run.
            if (idle) {
                unregisterSensors();
            } else {
                int type = evt.sensor.getType();

                // Values are copied element by element into fixed arrays, so the event's own
                // values array is never retained.
                if (Sensor.TYPE_MAGNETIC_FIELD == type) {
                    geomagnetic[0] = evt.values[0];
                    geomagnetic[1] = evt.values[1];
                    geomagnetic[2] = evt.values[2];
                    geomagneticAccuracy = evt.accuracy;
                    received[0] = true;
                }

                if (Sensor.TYPE_LINEAR_ACCELERATION == type) {
                    linearAcceleration[0] = evt.values[0];
                    linearAcceleration[1] = evt.values[1];
                    linearAcceleration[2] = evt.values[2];
                    linearAccuracy = evt.accuracy;
                    received[1] = true;
                } else if (Sensor.TYPE_ACCELEROMETER == type) {
                    // put into linear acceleration for high-pass

                    final double alpha = 0.8;

                    // Isolate the force of gravity with the low-pass filter.
                    gravity[0] = (float) (alpha * gravity[0] + (1 - alpha) * evt.values[0]);
                    // Example: starting from 0, a steady reading of 9.8 gives 1.96 after one event
                    // and 0.8*1.96+0.2*9.8=3.528 after two. Gravity therefore converges over many
                    // events, and early linear values still include most of gravity.
                    gravity[1] = (float) (alpha * gravity[1] + (1 - alpha) * evt.values[1]);
                    gravity[2] = (float) (alpha * gravity[2] + (1 - alpha) * evt.values[2]);

                    // Remove the gravity contribution with the high-pass filter
                    // for linear acceleration
                    linearAcceleration[0] = evt.values[0] - gravity[0];
                    linearAcceleration[1] = evt.values[1] - gravity[1];
                    linearAcceleration[2] = evt.values[2] - gravity[2];
                    linearAccuracy = evt.accuracy;
                    received[1] = true;
                }

                if (Sensor.TYPE_ROTATION_VECTOR == type) {
                    // The array length is fixed by the first event, with three slots when the
                    // device sends only x, y, z and four when it adds the scalar part.
                    if (rotationVector == null) {
                        if (evt.values.length < 4) rotationVector = new float[3];
                        else rotationVector = new float[4];
                    }

                    rotationVector[0] = evt.values[0];
                    rotationVector[1] = evt.values[1];
                    rotationVector[2] = evt.values[2];

                    if (evt.values.length >= 4) rotationVector[3] = evt.values[3];

                    received[2] = true;
                } else if (usingAccelFallback) {
                    if (received[0] && received[1]) {
                        // have min required sensor data
                        if (rotationVector == null) rotationVector = new float[4];

                        //noinspection SuspiciousNameCombination
                        SensorManager.getRotationMatrix(
                                rotationMatrix, null, gravity, geomagnetic);

                        // toQuaternion writes x, y, z, w into rotationVector, matching the
                        // rotation-vector layout.
                        toQuaternion(rotationMatrix, rotationVector);

                        received[2] = true;
                    }
                }

                // The step detector fires once per detected step, so each event adds exactly one.
                if (Sensor.TYPE_STEP_DETECTOR == type) {
                    stepCount++;
                }
            }

            // Records only when more than 220 ms have passed and all three readings arrived since
            // the last sample. While idle, both checks are bypassed so the batch is flushed.
            // Example: with lastSampleTime 1000, an event at 1221 qualifies and one at 1220 does
            // not.
            if (((lastSampleTime + 220) < System.currentTimeMillis() || idle) &&
                    ((received[0] && received[1] && received[2]) || idle)) {
                if (!idle) {
                    sample.sampleState = 3;
                    lastSampleTime = System.currentTimeMillis();
                    // Fractional seconds, e.g. 1500 ms becomes 1.5.
                    sample.occurredAt = lastSampleTime / 1000.0;
                    sample.geomagnetic[0] = geomagnetic[0];
                    sample.geomagnetic[1] = geomagnetic[1];
                    sample.geomagnetic[2] = geomagnetic[2];
                    // The fourth slot of each vector carries that sensor's accuracy.
                    sample.geomagnetic[3] = geomagneticAccuracy;
                    sample.acceleration[0] = linearAcceleration[0];
                    sample.acceleration[1] = linearAcceleration[1];
                    sample.acceleration[2] = linearAcceleration[2];
                    sample.acceleration[3] = linearAccuracy;
                    if (rotationVector != null) {
                        if (!usingAccelFallback) {
                            // getQuaternionFromVector outputs w, x, y, z; the fallback branch
                            // reorders toQuaternion's x, y, z, w into the same w-first order.
                            SensorManager.getQuaternionFromVector(sample.rotation, rotationVector);
                        } else {
                            sample.rotation[0] = rotationVector[3];
                            sample.rotation[1] = rotationVector[0];
                            sample.rotation[2] = rotationVector[1];
                            sample.rotation[3] = rotationVector[2];
                        }
                    }
                    sample.stepCount = stepCount;
                    // addSample stores a copy, so sample can be overwritten on the next pass.
                    batch.addSample(sample);
                }

                // sampleCounter%100 equals 99 at counters 99, 199 and so on, so the 100th, 200th
                // and later passes upload. An idle pass always uploads.
                if (((sampleCounter % 100) + 1) == 100 || idle) {
                    // report every 100 samples or when idle
                    batch.currentTime = System.currentTimeMillis() / 1000.0;
                    if (!batch.samples.isEmpty()) {
                        // A copy is sent because batch.samples is cleared right after enqueuing.
                        // The copy's list holds the same sample objects, which addSample never
                        // overwrites.
                        ApiRequests.sendDataSensor(SensorReport.copy(batch),
                                new ApiRequests.ApiCallback<JsonObject>() {
                                    @Override
                                    public void onSuccess(@NonNull JsonObject result) {
                                        // we don't care
                                    }

                                    @Override
                                    public void onError(@NonNull InternalException e, @NonNull String body) {
                                        // idle is set on the callback's thread; the next sensor
                                        // event then unregisters the sensors and flushes.
                                        if (e.getCode() == 401) {
                                            // idle now since the service wants to
                                            // prevent more data from coming in

                                            idle = true;
                                        }
                                    }
                                });
                    }
                    // Cleared after every flush, so each sample is handed to at most one upload.
                    batch.samples.clear();
                }

                // reset receiving state
                for (int i = 0; i < received.length; i++) {
                    // Reset so the next sample again needs fresh readings from all three sources.
                    received[i] = false;
                }

                sampleCounter++;
            }
        }
    }
}

/*
 * Handles the two actions the wakeful receiver forwards, on the IntentService worker thread. For a
 * geofence enter or exit event it collects the triggering request ids and unregisters those
 * geofences from Play services. It then loads and deletes the matching rows from the local fence
 * table, broadcasts one Payload per stored fence to the app's own package, and synchronously
 * reports the notification ids as activations. A pull action instead asks the profile service to
 * refresh geofences. Every path that returns normally for a non-null intent calls
 * completeWakefulIntent, which releases the wakelock the receiver took.
 */
package com.melbero.android.sdk;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationServices;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.melbero.android.sdk.models.Payload;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;

/**
 * A {@link android.app.IntentService} subclass for handling fence command on a
 * service on a separate handler thread.
 */
abstract class AbstractFenceIntentService extends IntentService {

    private static final String logTag = AbstractFenceIntentService.class.getSimpleName();

    public AbstractFenceIntentService() {
        // IntentService uses this name for its worker thread.
        super(AbstractFenceIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("ACTION_MELBERO_FENCE".equals(action)) {
                GeofencingEvent event = GeofencingEvent.fromIntent(intent);
                // An errored event still has to complete the wakeful intent before returning, or
                // the receiver's wakelock would stay held.
                if (event.hasError()) {
                    FenceWakefulReceiver.completeWakefulIntent(intent);
                    return;
                }

                int geofenceTransition = event.getGeofenceTransition();
                // Dwell and any other transition do nothing here and fall through to the
                // completion at the end.
                if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER
                        || geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                    List<Geofence> triggeredFences = event.getTriggeringGeofences();
                    if (triggeredFences != null && !triggeredFences.isEmpty()) {
                        List<String> triggeredFenceIds = new ArrayList<String>();
                        List<String> notificationIdList = new ArrayList<String>();

                        // Request ids are the shared key for both the Play services registration
                        // and the local fence table.
                        for (Geofence geofence : triggeredFences) {
                            triggeredFenceIds.add(geofence.getRequestId());
                        }

                        // With no client, the unregistering step is skipped, but the local rows
                        // are still loaded and deleted.
                        if (SdkCore.getInstance().getGoogleApiClient() != null) {
                            if (!SdkCore.getInstance().getGoogleApiClient().isConnected()) {
                                // Blocking is allowed because this runs off the main thread; it
                                // waits up to 5 seconds, and on failure it returns before the
                                // local table is touched, so those rows remain.
                                ConnectionResult connectionResult = SdkCore.getInstance().getGoogleApiClient().blockingConnect(5, TimeUnit.SECONDS);
                                if (!connectionResult.isSuccess()) {
                                    FenceWakefulReceiver.completeWakefulIntent(intent);
                                    return;
                                }
                            }

                            // Triggered fences are unregistered so they do not fire again; the
                            // returned result is not awaited.
                            LocationServices
                                    .GeofencingApi
                                    .removeGeofences(SdkCore.getInstance().getGoogleApiClient(), triggeredFenceIds);
                        }

                        // The rows must be loaded before deletion, because the payloads below are
                        // built from them.
                        List<Fence> localFences = LocalDatabase.FenceTable.loadFences(triggeredFenceIds);
                        LocalDatabase.FenceTable.deleteFences(triggeredFenceIds);

                        final Intent localIntent = new Intent(Payload.ACTION_FENCES_TRIGGERED);
                        // Setting the package limits delivery to receivers inside this app.
                        localIntent.setPackage(getPackageName());

                        final ArrayList<Payload> payloads = new ArrayList<Payload>();
                        for (Fence fence : localFences) {
                            Payload payload = new Payload(fence.notificationId, fence.alert);
                            // Each custom value is stored as a string, so {"k":5} becomes k ->
                            // "5".
                            if (fence.customData != null && !fence.customData.entrySet().isEmpty()) {
                                for (Map.Entry<String, JsonElement> entry : fence.customData.getAsJsonObject().entrySet()) {
                                    payload.getCustomData().put(entry.getKey(), entry.getValue().getAsString());
                                }
                            }
                            payloads.add(payload);
                            notificationIdList.add(fence.notificationId);
                        }

                        // If none of the ids had a stored row, no broadcast is sent.
                        if (!payloads.isEmpty()) {
                            localIntent.putParcelableArrayListExtra(Payload.EXTRA_PAYLOAD, payloads);
                            sendBroadcast(localIntent);
                        }

                        // An empty id list makes createActivateCall return null, so no request is
                        // made; an IOException is swallowed so the wakelock is still released, and
                        // the response is ignored.
                        Call<JsonObject> call = SdkCore.getInstance().analyticsService.createActivateCall(notificationIdList);
                        if (call != null) {
                            try {
                                call.execute();
                            } catch (IOException e) {
                                // nothing to do
                            }
                        }
                    }
                }
            } else if ("ACTION_MELBERO_PULL_FENCE".equals(action)) {
                Log.d(logTag, "onHandleIntent: pull fence");

                SdkCore.getInstance().profileService.refreshGeofences();
            }

            FenceWakefulReceiver.completeWakefulIntent(intent);
        }
    }
}

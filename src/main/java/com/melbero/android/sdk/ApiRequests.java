/*
 * Wraps server calls as asynchronous Retrofit enqueues. Each public method gets the request
 * service from the SdkCore singleton and builds a call. sendWifiAps does this only when its list
 * is non-empty. The call then goes to one of four private helpers, chosen by whether the response
 * is a JSON object or array and whether a caller value must be handed back. The helpers map
 * transport failures and non-2xx responses to InternalException, and they also pass the request
 * body as text. These methods rely on SdkCore.initialize having already created the request
 * service, which is null before that.
 */
package com.melbero.android.sdk;

import android.location.Location;
import android.support.annotation.NonNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.List;

import okhttp3.Request;

import okio.Buffer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A helper class to make enqueued API requests more easy.
 */
final class ApiRequests {

    private static final String TAG = ApiRequests.class.getSimpleName();

    private ApiRequests() {
    }

    //---------------------------------------------------------------------------------------------
    // API - wrapper
    //---------------------------------------------------------------------------------------------

    /**
     * Fetches all nearby fences from the SaaS server.
     * @param location  A location to be taken the center of the coordinates.
     * @param callback  The callback.
     */
    public static void fetchFences(@NonNull Location location,
                                   @NonNull ApiCallback<JsonArray> callback) {
        // Latitude and longitude are read from the location at call time, so the server query is
        // centered on that fix.
        enqueueJsonArray(
                SdkCore.getInstance().getRequestService()
                        .getFences(location.getLatitude(), location.getLongitude()),
                callback
        );
    }

    /**
     * Updates the profile of the user on the SaaS server.
     * @param profile  The properties to set.
     * @param callback  The callback.
     */
    public static void updateProfile(@NonNull JsonObject profile,
                                     @NonNull ApiCallback<JsonObject> callback) {
        enqueueJsonObject(SdkCore.getInstance().getRequestService().updateProfile(profile), callback);
    }

    /**
     * Sends pending SaaS zone events to the server.
     * @param body  The request JSON body.
     * @param signal  A signal to be passed through the callback.
     * @param callback  The callback.
     * @param <T>  Type of the signal.
     */
    public static <T> void sendPendingZoneEvents(@NonNull JsonObject body,
                                                 T signal,
                                                 @NonNull ApiCallbackWithData<JsonObject, T> callback) {
        // The signal is never sent; it is handed back unchanged to onSuccess or onError so the
        // callback can match the response to the batch it belongs to.
        enqueueJsonObjectWithData(
                SdkCore.getInstance().getRequestService().sendPendingZoneEvents(body),
                signal,
                callback
        );
    }

    /**
     * Sets the user ID.
     * @param body  The request payload.
     * @param signal  A signal to be passed through the callback.
     * @param callback  The callback.
     */
    public static void setUserId(@NonNull JsonObject body, @NonNull String signal,
                                 @NonNull ApiCallbackWithData<JsonObject, String> callback) {
        enqueueJsonObjectWithData(
                SdkCore.getInstance().getRequestService().setUserId(body), signal, callback
        );
    }

    /**
     * Send (user) activity events to the server.
     * @param payload  The request payload.
     * @param callback  The callback.
     */
    public static void sendActivities(@NonNull ActivityPayload payload,
                                      @NonNull ApiCallback<JsonObject> callback) {
        enqueueJsonObject(
                SdkCore.getInstance().getRequestService().sendActivities(payload), callback
        );
    }

    /**
     * Sends a snapshot of the report's buffered samples, stamped with the current time in
     * fractional seconds, and empties the original report. The report's bssid is passed through to
     * the callback rather than the snapshot.
     */
    public static void sendDataSignal(@NonNull WifiScanReport report,
                                      @NonNull ApiCallbackWithData<JsonObject, String> callback) {
        WifiScanReport unbundled = new WifiScanReport(
                System.currentTimeMillis() / 1000.0,
                report.ssid,
                report.bssid
        );
        // The samples are copied into the snapshot before clearing, so the enqueued body keeps
        // them; clearing first would send an empty sample list.
        unbundled.samples.addAll(report.samples);

        // Emptying the caller's list means a later call with the same report sends only samples
        // added after this one.
        report.samples.clear();

        enqueueJsonObjectWithData(SdkCore.getInstance().getRequestService()
                .sendDataSignal(unbundled), report.bssid, callback);
    }

    public static void sendDataSensor(@NonNull SensorReport report,
                                      @NonNull ApiCallback<JsonObject> callback) {
        enqueueJsonObject(SdkCore.getInstance().getRequestService().sendDataSensor(report), callback);
    }

    /**
     * Creates a new Melbero user (aka. you have a tracking ID).
     * @param callback  The callback.
     */
    public static void createUser(@NonNull ApiCallback<JsonObject> callback) {
        // The body carries only the platform field; SdkCore.start reads tracking_id and
        // authorization_code from the response.
        JsonObject body = new JsonObject();

        body.addProperty("provider", "android");

        enqueueJsonObject(SdkCore.getInstance().getRequestService().createUser(body), callback);
    }

    /**
     * Event only types the batch contents; t is passed through to the callback in the same way as
     * the signal in sendPendingZoneEvents.
     */
    public static <T, Event> void sendZoneEvents(@NonNull ActivityBatch<Event> batch, T t,
                                                 @NonNull ApiCallbackWithData<JsonObject, T> callback) {
        enqueueJsonObjectWithData(SdkCore.getInstance().getRequestService()
                .sendZoneEvents(batch), t, callback);
    }

    /**
     * When the list is empty, no request is made and the callback is never invoked, so callers
     * must not wait on it in that case.
     */
    public static void sendWifiAps(@NonNull List<WifiAp> requestWifiAps,
                                   @NonNull ApiCallbackWithData<JsonArray, List<WifiAp>> callback) {
        // only send non-empty preselected data
        if(!requestWifiAps.isEmpty()) {
            // Builds {"wifi_aps":[{"ssid":…,"bssid":…},…]} with one object per access point in
            // list order; for example, two access points give a two-element array.
            JsonObject envelope = new JsonObject();
            JsonArray wifiAps = new JsonArray();

            for (WifiAp wifiAp : requestWifiAps) {
                JsonObject jsonAp = new JsonObject();
                jsonAp.addProperty("ssid", wifiAp.ssid);
                jsonAp.addProperty("bssid", wifiAp.bssid);
                wifiAps.add(jsonAp);
            }

            envelope.add("wifi_aps", wifiAps);

            // The requested list is passed through so the callback can pair the returned array
            // with the access points it asked about.
            enqueueJsonArrayWithData(SdkCore.getInstance().getRequestService()
                    .getFullWifiAps(envelope), requestWifiAps, callback);
        }
    }

    /**
     * A 2xx response sends its parsed body to onSuccess. Any other status, or a failure before a
     * response arrives, goes to onError with the request body text.
     */
    private static void enqueueJsonObject(Call<JsonObject> call, final ApiCallback<JsonObject> listener) {
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onFailure(Call<JsonObject> call, Throwable err) {
                // InternalException wraps the throwable here and the unsuccessful response below,
                // so callers handle one type for both kinds of failure.
                listener.onError(new InternalException(err), bodyToString(call.request()));
            }

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> rsp) {
                if (rsp.isSuccessful()) {
                    listener.onSuccess(rsp.body());
                } else {
                    listener.onError(new InternalException(rsp), bodyToString(call.request()));
                }
            }
        });
    }

    /**
     * Same success and failure split as enqueueJsonObject, for endpoints that answer with a JSON
     * array.
     */
    private static void enqueueJsonArray(Call<JsonArray> call, final ApiCallback<JsonArray> listener) {
        call.enqueue(new Callback<JsonArray>() {
            @Override
            public void onFailure(Call<JsonArray> call, Throwable err) {
                listener.onError(new InternalException(err), bodyToString(call.request()));
            }

            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> rsp) {
                if (rsp.isSuccessful()) {
                    listener.onSuccess(rsp.body());
                } else {
                    listener.onError(new InternalException(rsp), bodyToString(call.request()));
                }
            }
        });
    }

    // JSON Object with data

    private static <T> void enqueueJsonObjectWithData(Call<JsonObject> call, final T data,
                                                      final ApiCallbackWithData<JsonObject, T> listener) {
        // Same as enqueueJsonObject, except that data is captured by the anonymous callback and
        // returned on both the success and error paths.
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onFailure(Call<JsonObject> call, Throwable err) {
                listener.onError(new InternalException(err), data, bodyToString(call.request()));
            }

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> rsp) {
                if (rsp.isSuccessful()) {
                    listener.onSuccess(rsp.body(), data);
                } else {
                    listener.onError(new InternalException(rsp), data, bodyToString(call.request()));
                }
            }
        });
    }

    // JSON Array with data

    private static <T> void enqueueJsonArrayWithData(Call<JsonArray> call, final T data,
                                                     final ApiCallbackWithData<JsonArray, T> listener) {
        call.enqueue(new Callback<JsonArray>() {
            @Override
            public void onFailure(Call<JsonArray> call, Throwable err) {
                listener.onError(new InternalException(err), data, bodyToString(call.request()));
            }

            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> rsp) {
                if (rsp.isSuccessful()) {
                    listener.onSuccess(rsp.body(), data);
                } else {
                    listener.onError(new InternalException(rsp), data, bodyToString(call.request()));
                }
            }
        });
    }

    /**
     * Renders a request body as text for the error callbacks. It returns an empty string when
     * there is no request or body, or when writing the body throws.
     */
    private static String bodyToString(final Request request) {
        // requests without a body yield an empty string
        if (request == null || request.body() == null) {
            return "";
        }

        try {
            // The request is rebuilt through its builder, and its body is written into an okio
            // Buffer, which is then read back as UTF-8.
            final Request copy = request.newBuilder().build();
            final Buffer buffer = new Buffer();
            copy.body().writeTo(buffer);
            return buffer.readUtf8();
        } catch (IOException ignored) {
        }

        return "";
    }

    //---------------------------------------------------------------------------------------------
    // API - push notifications and Wifi
    //---------------------------------------------------------------------------------------------

    public static void enablePushNotifications(JsonObject enablePushNotificationDeviceTokenRequest,
                                               @NonNull ApiCallback<JsonObject> callback) {
        enqueueJsonObject(SdkCore.getInstance().getRequestService()
                .setEnablePushNotificationDeviceToken(enablePushNotificationDeviceTokenRequest), callback);
    }

    /**
     * GET with no body, so bodyToString gives an empty string on its error path.
     */
    public static void fetchPartialWifiAps(@NonNull ApiCallback<JsonArray> callback) {
        enqueueJsonArray(SdkCore.getInstance().getRequestService().getPartialWifiAps(), callback);
    }

    //---------------------------------------------------------------------------------------------
    // Callbacks between event and response
    //---------------------------------------------------------------------------------------------

    @SuppressWarnings("WeakerAccess")
    interface ApiCallback<T> {
        /**
         * Receives the parsed body of a 2xx response.
         */
        void onSuccess(@NonNull T response);

        /**
         * body is the text of the failed request's body, or an empty string when it had none.
         */
        void onError(@NonNull InternalException ie, @NonNull String body);
    }

    @SuppressWarnings("WeakerAccess")
    interface ApiCallbackWithData<T, U> {
        /**
         * data is the exact value passed when the call was enqueued, returned without change.
         */
        void onSuccess(@NonNull T response, @NonNull U data);

        void onError(@NonNull InternalException ie, @NonNull U data, @NonNull String body);
    }
}

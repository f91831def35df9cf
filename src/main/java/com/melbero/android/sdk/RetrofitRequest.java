/*
 * Declares the server endpoints for Retrofit. Each relative path resolves against the Retrofit
 * instance's base URL. GET methods send query parameters, and POST methods send a body serialised
 * by that instance's converter. Every method returns a Call that the caller must execute or
 * enqueue before any request is made.
 */
package com.melbero.android.sdk;

import android.support.annotation.NonNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

interface RetrofitRequest {


    /**
     * The coordinates go into the query string as latitude and longitude parameters.
     */
    @GET("program/fence")
    Call<JsonArray> getFences(@Query("latitude") double latitude,
                              @Query("longitude") double longitude);

    @GET("zone/wifi_ap/ssid")
    Call<JsonArray> getPartialWifiAps();

    /**
     * POST is used here so that the access-point data can travel in the body while a list is
     * returned.
     */
    @POST("zone/wifi_ap/levels")
    Call<JsonArray> getFullWifiAps(@Body @NonNull JsonObject aps);

    @POST("session/token")
    Call<JsonObject> setEnablePushNotificationDeviceToken(@Body @NonNull JsonObject bodyRequest);

    @POST("user/create")
    Call<JsonObject> createUser(@Body @NonNull JsonObject tokenUser);

    @POST("profile/update")
    Call<JsonObject> updateProfile(@Body @NonNull JsonObject bodyRequest);

    @POST("data/sensor")
    Call<JsonObject> sendDataSensor(@Body @NonNull SensorReport sensorReport);

    @POST("data/signal")
    Call<JsonObject> sendDataSignal(@Body @NonNull WifiScanReport wifiScanReport);

    @POST("user/id/set")
    Call<JsonObject> setUserId(@Body @NonNull JsonObject data);

    /**
     * Shares its path with sendPendingZoneEvents. This method sends a typed ActivityBatch, while
     * the other sends a prebuilt JsonObject.
     */
    @POST("zone/offline/activities")
    Call<JsonObject> sendZoneEvents(@Body @NonNull ActivityBatch zoneEvents);

    @POST("zone/offline/activities")
    Call<JsonObject> sendPendingZoneEvents(@Body @NonNull JsonObject zoneEvents);

    @POST("operations/activities")
    Call<JsonObject> sendActivities(@Body @NonNull ActivityPayload activityPayload);
}

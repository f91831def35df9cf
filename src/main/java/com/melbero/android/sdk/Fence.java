/*
 * Gson maps JSON keys onto the public fields of a circular fence, its nested Place and its
 * Program. compositeKey joins the three ids into one string key, and the toString methods build
 * debug text. No field is validated, so a missing key leaves zero or null.
 */
package com.melbero.android.sdk;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.Locale;

final class Fence {

    @SerializedName("id")
    public long fenceId;

    @SerializedName("latitude")
    public double latitude;

    @SerializedName("longitude")
    public double longitude;

    @SerializedName("radius")
    public float radius;

    @SerializedName("notification_id")
    public String notificationId;

    @SerializedName("alert")
    public String alert;

    @SerializedName("place")
    public Place place;

    @SerializedName("program")
    public Program program;

    @SerializedName("custom_data")
    public JsonObject customData;

    public String compositeKey() {
        // A key is only built when the fence id, program id and place id are all positive and both
        // nested objects exist. Otherwise every incomplete fence gets the same "0-0-0".
        // Locale.ENGLISH keeps the digits ASCII on any device locale. Example: fence 7, program 3,
        // place 12 gives "7-3-12".
        return (fenceId > 0 && program != null && program.programId > 0 &&place != null && place.placeId > 0 ) ? String.format(Locale.ENGLISH,"%d-%d-%d",fenceId,program.programId, place.placeId) : "0-0-0";
    }

    @Override
    public String toString() {
        return "Fence{" +
                "id=" + fenceId +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", radius=" + radius +
                ", notificationId=" + notificationId +
                ", alert='" + alert + '\'' +
                ", place="  + place +
                ", program="+ program +
                ", customdata="+ customData +
                '}';
    }

    final static class  Place {

        @SerializedName("id")
        public long placeId;

        @SerializedName("name")
        public String placeName;

        @Override
        public String toString() {
            return "Place{" +
                    "id=" + placeId +
                    ", name='" + placeName + '\'' +
                    '}';
        }
    }
    final static class Program {
        @SerializedName("id")
        public long programId;

        @SerializedName("name")
        public String programName;

        /**
         * Epoch seconds, as getExpirationDuration compares it with the current time divided by
         * 1000.
         */
        @SerializedName("expires_at")
        public long expiresAt;

        /**
         * @return remaining time until expiry, in seconds
         */
        public long getExpirationDuration(){
            // Goes negative once the expiry has passed. Example: expiresAt 1000 with the clock at
            // 900 s gives 100, and at 1050 s gives -50.
            return  this.expiresAt - ( System.currentTimeMillis() / 1000L );
        }

        @Override
        public String toString() {
            // Reads the clock through getExpirationDuration, so two calls can print different
            // durations.
            return "Program{" +
                    "id=" + programId +
                    ", name='" + programName + '\'' +
                    ", expiresAt=" + expiresAt +
                    ", expirationDuration="+getExpirationDuration()+
                    '}';
        }
    }
}

/*
 * Implements the Profile API by sending each user setting to the server through ApiRequests as a
 * small JSON body, and passes most failures to the SDK's connection callback. refreshGeofences
 * fetches fences near the last known location, stores them in FenceTable, replaces the Play
 * services geofence registration with the new set and schedules itself to run again an hour later.
 * Setting the tracking identifier and enabling loyalty both end in refreshGeofences, whatever the
 * server answers. The context, the Google API client, the alarm manager and the tracking ID all
 * come from SdkCore.
 */
package com.melbero.android.sdk;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.content.PermissionChecker;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.melbero.android.sdk.LocalDatabase.FenceTable;
import com.melbero.android.sdk.callbacks.ActiveTrackingIdentifierCallback;
import com.melbero.android.sdk.services.Profile;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class ProfileService implements Profile {

	private static final String TAG = ProfileService.class.getSimpleName();

	/*!
     *  Internal function to update the device's region monitoring.
     */
	void refreshGeofences() {

		// Fetch the geofences for the last known location.
		if (SdkCore.getInstance().getContext() != null &&
				PermissionChecker.checkSelfPermission(SdkCore.getInstance().getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
				PermissionChecker.checkSelfPermission(SdkCore.getInstance().getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			// Needs a context, both location permissions and a connected Google API client; if any
			// of these is missing, nothing is fetched and no refresh is scheduled.
			if (SdkCore.getInstance().getGoogleApiClient() != null &&
					SdkCore.getInstance().getGoogleApiClient().isConnected()) {
				Location firstKnownPosition = LocationServices.FusedLocationApi.getLastLocation(SdkCore.getInstance().getGoogleApiClient());

				// Without a last known location the method also returns here, so no hourly refresh
				// is scheduled until another caller runs it.
				if (firstKnownPosition != null) {
					ApiRequests.fetchFences(firstKnownPosition, new ApiRequests.ApiCallback<JsonArray>() {
						@Override
						public void onSuccess(@NonNull JsonArray data) {
							// The JSON array is parsed into Fence objects; a null or empty result
							// leaves both the stored fences and the registered geofences as they
							// were.
							List<Fence> regions = new Gson().fromJson(data, new TypeToken<List<Fence>>() {
							}.getType());
							if (regions != null && !regions.isEmpty()) {
								List<Geofence> fences = new ArrayList<>();
								for (Fence r : regions) {
									// Each geofence takes the fence's composite key as its request
									// ID, the same key saveFences stores, so a transition can be
									// matched back to its row in FenceTable. The expiration value
									// is multiplied by 1000, so 3600 becomes 3,600,000 ms.
									fences.add(
											new Geofence.Builder()
													.setExpirationDuration(r.program.getExpirationDuration() * 1000L)
													.setRequestId(r.compositeKey())
													.setCircularRegion(r.latitude, r.longitude, r.radius)
													.setTransitionTypes(
															Geofence.GEOFENCE_TRANSITION_ENTER |
																	Geofence.GEOFENCE_TRANSITION_EXIT
													).build()
									);
								}

								// Update local fence table.
								FenceTable.saveFences(regions, true);

								// This intent matches the one in onError by component, action,
								// package and request code 147, so removeGeofences drops the
								// geofences added with that PendingIntent before the new set is
								// registered.
								Intent fenceIntent = new Intent(SdkCore.getInstance().getContext(), FenceWakefulReceiver.class);
								fenceIntent.setAction("ACTION_MELBERO_FENCE");
								fenceIntent.setPackage(SdkCore.getInstance().getContext().getPackageName());
								PendingIntent fenceCallback = PendingIntent.getBroadcast(SdkCore.getInstance().getContext(), 147,
										fenceIntent, PendingIntent.FLAG_UPDATE_CURRENT);

								if (PermissionChecker.checkSelfPermission(SdkCore.getInstance().getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
									LocationServices.GeofencingApi.removeGeofences(SdkCore.getInstance().getGoogleApiClient(), fenceCallback);

								if (PermissionChecker.checkSelfPermission(SdkCore.getInstance().getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
										!fences.isEmpty()) {
									// INITIAL_TRIGGER_ENTER reports an enter at once for any fence
									// the device is already inside.
									GeofencingRequest fenceRequest = new GeofencingRequest.Builder()
											.addGeofences(fences)
											.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
											.build();
									LocationServices.GeofencingApi.addGeofences(SdkCore.getInstance().getGoogleApiClient(), fenceRequest, fenceCallback);
								}
							}
						}

						@Override
						public void onError(@NonNull InternalException exception, @NonNull String message) {
							// The fences registered from the table are removed with it, so no
							// transition is left without its stored fence.
							Intent fenceIntent = new Intent(SdkCore.getInstance().getContext(), FenceWakefulReceiver.class);
							fenceIntent.setAction("ACTION_MELBERO_FENCE");
							fenceIntent.setPackage(SdkCore.getInstance().getContext().getPackageName());
							LocationServices.GeofencingApi.removeGeofences(SdkCore.getInstance().getGoogleApiClient(),
									PendingIntent.getBroadcast(SdkCore.getInstance().getContext(), 147,
											fenceIntent, PendingIntent.FLAG_UPDATE_CURRENT));
							FenceTable.saveFences(null, true);
						}
					});

					// Schedule the next fence refresh in one hour.
					AlarmManager alarms = SdkCore.getInstance().getAlarmManager();
					// Scheduled right after the request is sent rather than in its callbacks, so
					// the next refresh is set whether the fetch succeeds or fails.
					// ELAPSED_REALTIME does not wake the device, and request code 75 keeps this
					// PendingIntent apart from the geofence one.
					Context ctx = SdkCore.getInstance().getContext();
					if (alarms != null && ctx != null) {
						Intent fenceIntent = new Intent(ctx, FenceWakefulReceiver.class);
						fenceIntent.setAction("ACTION_MELBERO_PULL_FENCE");
						alarms.set(
								AlarmManager.ELAPSED_REALTIME,
								SystemClock.elapsedRealtime() + 60L * 60L * 1000L,
								PendingIntent.getBroadcast(SdkCore.getInstance().getContext(), 75,
										fenceIntent, PendingIntent.FLAG_UPDATE_CURRENT
								)
						);
					}
				}
			}
		}
	}

	/*!
     *  Provides the active tracking identifier.
     *
     *  @return Active tracking identifier.
     */
	@Override
	public String getActiveTrackingIdentifier() {
		return SdkCore.getInstance().getTrackingId();
	}

	/*!
     *  Resets the current tracking ID without the need to reinitialize the calling Activity.
     *
     *  @param callback Not used.
     */
	@Override
	public void resetActiveTrackingIdentifierWithCompletion(MelberoClient.ConnectionCallback callback) {
		// The whole reset is left to SdkCore.start(true).
		SdkCore.getInstance().start(true);
	}

	/*!
     *  Set a manual tracking identifier.
     *  Passing null sends an empty tracking identifier.
     *
     *  @param newTrackingIdentifier An external tracking ID.
     */
	@Override
	public void setActiveTrackingIdentifier(final String newTrackingIdentifier, final ActiveTrackingIdentifierCallback callback) {
		final String trackingId;
		if (newTrackingIdentifier == null)
			trackingId = "";
		else
			trackingId = newTrackingIdentifier;
		JsonObject body = new JsonObject();
		body.addProperty("tracking_id", trackingId);
		// On success the String handed back with the result becomes SdkCore's tracking ID; in both
		// outcomes the caller's callback fires before geofences are refreshed.
		ApiRequests.setUserId(body, trackingId, new ApiRequests.ApiCallbackWithData<JsonObject, String>() {
			@Override
			public void onSuccess(@NonNull JsonObject data, @NonNull String data2) {
				SdkCore.getInstance().setTrackingId(data2);
				if (callback != null)
					callback.onSuccess();
				onFinished(data2);
			}

			@Override
			public void onError(@NonNull InternalException exception, @NonNull String data2, @NonNull String message) {
				if (callback != null)
					callback.onFailure();
				onFinished(data2);
			}

			// Both outcomes run this, so a failed update still refreshes geofences.
			public void onFinished(@NonNull String trackingId) {
				refreshGeofences();
			}
		});
	}

	/*!
     *  Enables push notifications, geofences and point eligibility for the user.
     */
	@Override
	public void setLoyaltyEnabled() {
		// Turns on all three flags in a single profile update.
		JsonObject body = new JsonObject();
		body.addProperty("push_notification", true);
		body.addProperty("geofence", true);
		body.addProperty("point_eligible", true);

		ApiRequests.updateProfile(body, new ApiRequests.ApiCallback<JsonObject>() {
			@Override
			public void onSuccess(@NonNull JsonObject data) {
				refreshGeofences();
			}

			@Override
			public void onError(@NonNull InternalException exception, @NonNull String message) {
				// Geofences are refreshed on failure too, before the error reaches the connection
				// callback.
				refreshGeofences();

				SdkCore.getInstance().getConnectionCallback().didFailWithError(
						InternalException.toMelberoException(exception));
			}
		});
	}

	/*!
     *  Use this method to register a new device for push notifications with a Melbero user.
     *
     *  @param deviceToken Token received from the Cloud Messaging service provider.
     */
	@Override
	public void setPushNotificationDeviceToken(String deviceToken) {
		// A null or empty token is dropped without a request, and the server's answer is ignored
		// either way.
		if (deviceToken == null || deviceToken.isEmpty())
			return;

		JsonObject body = new JsonObject();
		body.addProperty("device_token", deviceToken);

		ApiRequests.enablePushNotifications(body, new ApiRequests.ApiCallback<JsonObject>() {
			@Override
			public void onSuccess(@NonNull JsonObject data) {

			}

			@Override
			public void onError(@NonNull InternalException exception, @NonNull String message) {

			}
		});
	}

	//User features
	/*!
     *  Set the user's birthday.
     *
     *  @param newBirthday Accepts any "standard" date object.
     */
	@Override
	public void setUserBirthday(Date newBirthday) {
		// A null date sends nothing.
		if (newBirthday == null)
			return;

		JsonObject body = new JsonObject();
		// A new formatter is made on each call; the pattern gives a four-digit year followed by a
		// two-digit month and day, joined by hyphens.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.JAPAN);
		body.addProperty("birthday", formatter.format(newBirthday));

		ApiRequests.updateProfile(body, new ApiRequests.ApiCallback<JsonObject>() {
			@Override
			public void onSuccess(@NonNull JsonObject data) {

			}

			@Override
			public void onError(@NonNull InternalException exception, @NonNull String message) {
				// Failures reach SdkCore's connection callback after conversion with
				// toMelberoException; success does nothing.
				SdkCore.getInstance().getConnectionCallback().didFailWithError(
						InternalException.toMelberoException(exception));
			}
		});
	}

	/*!
     *  Set key and value on a user.
     *
     *  @param customData Optional key/value pairs stored with the user.
     */
	@Override
	public void setUserCustomData(Map<String, String> customData) {
		if (customData == null || customData.isEmpty())
			return;

		JsonObject body = new JsonObject();
		// The map becomes a nested JSON object, so a map of plan to gold is sent as extra_data:
		// {"plan": "gold"}.
		body.add("extra_data", new Gson().toJsonTree(customData));

		ApiRequests.updateProfile(body, new ApiRequests.ApiCallback<JsonObject>() {
			@Override
			public void onSuccess(@NonNull JsonObject data) {
				//nop
			}

			@Override
			public void onError(@NonNull InternalException exception, @NonNull String message) {
				SdkCore.getInstance().getConnectionCallback().didFailWithError(
						InternalException.toMelberoException(exception));
			}
		});
	}

	/*!
     *  Set the user's gender.
     *
     *  @param gender The user's gender. Accepted values are 0, 1 and 2.
     */
	@Override
	public void setUserGender(int gender) {
		// Any value other than the three constants is dropped with no request and no error.
		if (gender != MALE && gender != FEMALE && gender != UNKNOWN)
			return;

		JsonObject body = new JsonObject();
		body.addProperty("gender", gender);

		ApiRequests.updateProfile(body, new ApiRequests.ApiCallback<JsonObject>() {
			@Override
			public void onSuccess(@NonNull JsonObject data) {

			}

			@Override
			public void onError(@NonNull InternalException exception, @NonNull String message) {
				SdkCore.getInstance().getConnectionCallback().didFailWithError(
						InternalException.toMelberoException(exception) );
			}
		});
	}

	/*!
     *  Set a unique user identifier for cross-platform tracking.
     *
     *  @param userIdentifier User identifier. Values longer than 255 characters are truncated.
     */
	@Override
	public void setUserIdentifier(String userIdentifier) {
		// A null or empty identifier sends nothing.
		if (userIdentifier == null)
			return;
		else if (userIdentifier.isEmpty())
			return;

		// Keeps the first 255 characters, so a 300-character ID is sent as characters 0 through
		// 254.
		if (userIdentifier.length() > 255) {
			userIdentifier = userIdentifier.substring(0, 255);
		}

		JsonObject body = new JsonObject();
		body.addProperty("external_user_id", userIdentifier);

		ApiRequests.updateProfile(body, new ApiRequests.ApiCallback<JsonObject>() {
			@Override
			public void onSuccess(@NonNull JsonObject data) {

			}

			@Override
			public void onError(@NonNull InternalException exception, @NonNull String message) {
				SdkCore.getInstance().getConnectionCallback().didFailWithError(
						InternalException.toMelberoException(exception) );
			}
		});
	}

	/*!
     *  Set a User language.
     *
     *  @param language Language. Example: "en".
     */
	@Override
	public void setUserLanguage(String language) {
		// A null or empty language sends nothing; unlike the other profile setters, a failure here
		// is not passed to the connection callback.
		if (language == null || language.isEmpty())
			return;

		JsonObject body = new JsonObject();
		body.addProperty("lang", language);

		ApiRequests.updateProfile(body, new ApiRequests.ApiCallback<JsonObject>() {
			@Override
			public void onSuccess(@NonNull JsonObject data) {

			}

			@Override
			public void onError(@NonNull InternalException exception, @NonNull String message) {

			}
		});
	}
}

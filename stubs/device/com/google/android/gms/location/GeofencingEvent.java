/*
 * Stand-in for Google Play services (com.google.android.gms): reads what GeofencingApi put into a
 * fence intent.
 */
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * ジオフェンスの通過イベント
 */
public class GeofencingEvent {
	static final String EXTRA_ERROR = "com.google.android.gms.location.EXTRA_ERROR";
	static final String EXTRA_TRANSITION = "com.google.android.gms.location.EXTRA_TRANSITION";
	static final String EXTRA_IDS = "com.google.android.gms.location.EXTRA_IDS";

	private final int errorCode;
	private final int transition;
	private final List<Geofence> triggeringGeofences = new ArrayList<Geofence>();

	private GeofencingEvent(Intent intent) {
		errorCode = intent.getIntExtra(EXTRA_ERROR, -1);
		transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
		ArrayList<String> ids = intent.getStringArrayListExtra(EXTRA_IDS);
		if (ids != null) {
			for (String id : ids) {
				triggeringGeofences.add(new Geofence.Builder().setRequestId(id).build());
			}
		}
	}

	public static GeofencingEvent fromIntent(Intent intent) {
		return new GeofencingEvent(intent);
	}

	public boolean hasError() {
		return errorCode != -1;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public int getGeofenceTransition() {
		return transition;
	}

	/**
	 * An intent without ids gives an empty list here; Play services gives null when the intent is
	 * not a transition alert.
	 */
	public List<Geofence> getTriggeringGeofences() {
		return triggeringGeofences;
	}
}

/*
 * Stand-in for Google Play services (com.google.android.gms): fences to add and the initial
 * trigger.
 */
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

/**
 * ジオフェンス登録要求
 */
public class GeofencingRequest {
	public static final int INITIAL_TRIGGER_ENTER = 1;

	final List<Geofence> geofences;
	final int initialTrigger;

	private GeofencingRequest(List<Geofence> geofences, int initialTrigger) {
		this.geofences = geofences;
		this.initialTrigger = initialTrigger;
	}

	public static final class Builder {
		private final List<Geofence> geofences = new ArrayList<Geofence>();
		/**
		 * Defaults to 0, no initial trigger; Play services defaults to enter and dwell.
		 */
		private int initialTrigger;

		public Builder addGeofences(List<Geofence> fences) {
			geofences.addAll(fences);
			return this;
		}

		public Builder setInitialTrigger(int initialTrigger) {
			this.initialTrigger = initialTrigger;
			return this;
		}

		public GeofencingRequest build() {
			return new GeofencingRequest(new ArrayList<Geofence>(geofences), initialTrigger);
		}
	}
}

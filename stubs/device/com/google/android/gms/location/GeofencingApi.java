/*
 * Stand-in for Google Play services (com.google.android.gms): keeps the registered fences, watches
 * them against LocationManager's updates and sends a fence's PendingIntent, with what
 * GeofencingEvent reads, when the device enters or leaves it; a fence stops after its expiration
 * duration.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * ジオフェンスの登録と監視
 */
public class GeofencingApi {
	private final List<Watched> watched = new ArrayList<Watched>();
	private Context context;

	private final LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			check(location, false);
		}
	};

	/**
	 * Returns nothing and checks no location permission or fence limit, where Play services
	 * returns a PendingResult and fails without permission or past 100 fences.
	 */
	public synchronized void addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
		if (context != client.getContext().getApplicationContext()) {
			context = client.getContext().getApplicationContext();
			LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			for (String provider : manager.getAllProviders()) {
				// Fences are checked only on these LocationManager updates, from every provider,
				// on the main looper; Play services watches them in its own service.
				manager.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
			}
		}
		List<String> ids = new ArrayList<String>();
		for (Geofence fence : request.geofences) {
			ids.add(fence.getRequestId());
		}
		removeGeofences(client, ids);
		long now = SystemClock.elapsedRealtime();
		for (Geofence fence : request.geofences) {
			Geofence.Circle circle = (Geofence.Circle) fence;
			long expiry = circle.expirationDuration < 0 ? Long.MAX_VALUE : now + circle.expirationDuration;
			watched.add(new Watched(circle, pendingIntent, expiry));
		}
		Location last = LocationServices.FusedLocationApi.getLastLocation(client);
		if (last != null) {
			check(last, (request.initialTrigger & GeofencingRequest.INITIAL_TRIGGER_ENTER) == 0);
		}
	}

	public synchronized void removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
		for (Iterator<Watched> it = watched.iterator(); it.hasNext(); ) {
			if (it.next().pendingIntent.equals(pendingIntent)) {
				it.remove();
			}
		}
	}

	public synchronized void removeGeofences(GoogleApiClient client, List<String> requestIds) {
		for (Iterator<Watched> it = watched.iterator(); it.hasNext(); ) {
			if (requestIds.contains(it.next().fence.requestId)) {
				it.remove();
			}
		}
	}

	/**
	 * 各フェンスの内外を更新し、変わったものを通知する
	 * @param silent 状態だけを更新し、通知しない
	 */
	private synchronized void check(Location location, boolean silent) {
		long now = SystemClock.elapsedRealtime();
		for (Iterator<Watched> it = watched.iterator(); it.hasNext(); ) {
			Watched w = it.next();
			if (w.expiry <= now) {
				it.remove();
				continue;
			}
			float[] distance = new float[1];
			Location.distanceBetween(location.getLatitude(), location.getLongitude(), w.fence.latitude, w.fence.longitude, distance);
			boolean inside = distance[0] <= w.fence.radius;
			if (inside == w.inside) {
				continue;
			}
			w.inside = inside;
			int transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
			if (!silent && (w.fence.transitionTypes & transition) != 0) {
				ArrayList<String> ids = new ArrayList<String>();
				ids.add(w.fence.requestId);
				Intent fillIn = new Intent();
				fillIn.putExtra(GeofencingEvent.EXTRA_TRANSITION, transition);
				fillIn.putStringArrayListExtra(GeofencingEvent.EXTRA_IDS, ids);
				try {
					w.pendingIntent.send(context, 0, fillIn);
				} catch (PendingIntent.CanceledException e) {
					it.remove();
				}
			}
		}
	}

	private static final class Watched {
		final Geofence.Circle fence;
		final PendingIntent pendingIntent;
		final long expiry;
		boolean inside;

		Watched(Geofence.Circle fence, PendingIntent pendingIntent, long expiry) {
			this.fence = fence;
			this.pendingIntent = pendingIntent;
			this.expiry = expiry;
		}
	}
}

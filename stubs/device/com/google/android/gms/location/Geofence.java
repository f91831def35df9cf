/*
 * Stand-in for Google Play services (com.google.android.gms): a circular fence and its builder.
 */
package com.google.android.gms.location;

/**
 * ジオフェンス
 */
public interface Geofence {
	int GEOFENCE_TRANSITION_ENTER = 1;
	int GEOFENCE_TRANSITION_EXIT = 2;
	long NEVER_EXPIRE = -1L;

	String getRequestId();

	/** 円形のフェンス */
	final class Circle implements Geofence {
		final String requestId;
		final double latitude;
		final double longitude;
		final float radius;
		final int transitionTypes;
		final long expirationDuration;

		Circle(String requestId, double latitude, double longitude, float radius, int transitionTypes, long expirationDuration) {
			this.requestId = requestId;
			this.latitude = latitude;
			this.longitude = longitude;
			this.radius = radius;
			this.transitionTypes = transitionTypes;
			this.expirationDuration = expirationDuration;
		}

		@Override
		public String getRequestId() {
			return requestId;
		}
	}

	final class Builder {
		private String requestId;
		private double latitude;
		private double longitude;
		private float radius;
		private int transitionTypes;
		private long expirationDuration = NEVER_EXPIRE;

		/** @param durationMillis 有効期間（ミリ秒） */
		public Builder setExpirationDuration(long durationMillis) {
			expirationDuration = durationMillis;
			return this;
		}

		public Builder setRequestId(String requestId) {
			this.requestId = requestId;
			return this;
		}

		public Builder setCircularRegion(double latitude, double longitude, float radius) {
			this.latitude = latitude;
			this.longitude = longitude;
			this.radius = radius;
			return this;
		}

		public Builder setTransitionTypes(int transitionTypes) {
			this.transitionTypes = transitionTypes;
			return this;
		}

		/**
		 * Nothing is checked here; Play services' build throws IllegalArgumentException when the
		 * request id, region, transition types or expiration is unset.
		 */
		public Geofence build() {
			return new Circle(requestId, latitude, longitude, radius, transitionTypes, expirationDuration);
		}
	}
}

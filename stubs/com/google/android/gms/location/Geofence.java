// Stand-in for Google Play services' Geofence: a circular region that the stand-in location
// service watches for the given transitions.
package com.google.android.gms.location;

public final class Geofence {

    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final long NEVER_EXPIRE = -1L;

    private final String requestId;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final int transitionTypes;

    private Geofence(Builder builder) {
        this.requestId = builder.requestId;
        this.latitude = builder.latitude;
        this.longitude = builder.longitude;
        this.radius = builder.radius;
        this.transitionTypes = builder.transitionTypes;
    }

    public String getRequestId() {
        return requestId;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getTransitionTypes() {
        return transitionTypes;
    }

    // True when the point lies within the fence's circle.
    boolean contains(double pointLatitude, double pointLongitude) {
        float[] distance = new float[1];
        android.location.Location.distanceBetween(latitude, longitude, pointLatitude, pointLongitude, distance);
        return distance[0] <= radius;
    }

    @Override
    public String toString() {
        return "Geofence[" + requestId + " " + latitude + "," + longitude + " r=" + radius + "m transitions=" + transitionTypes + "]";
    }

    public static final class Builder {

        private String requestId;
        private double latitude;
        private double longitude;
        private float radius;
        private boolean regionSet = false;
        private int transitionTypes = 0;
        private boolean expirationSet = false;

        public Builder() {
        }

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            this.regionSet = true;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        /**
         * The duration is ignored in this stub, so a fence never expires, unlike the real builder,
         * whose fences are removed once the duration has passed unless it is NEVER_EXPIRE.
         */
        public Builder setExpirationDuration(long expirationDuration) {
            this.expirationSet = true;
            return this;
        }

        // As with the real builder, a fence needs an id, a region, transitions and an expiration.
        public Geofence build() {
            if (requestId == null) {
                throw new IllegalArgumentException("Request ID not set.");
            }
            if (!regionSet) {
                throw new IllegalArgumentException("Geofence region not set.");
            }
            if (radius <= 0) {
                throw new IllegalArgumentException("Geofence radius must be positive.");
            }
            if (transitionTypes == 0) {
                throw new IllegalArgumentException("Transition types not set.");
            }
            if (!expirationSet) {
                throw new IllegalArgumentException("Expiration not set.");
            }
            return new Geofence(this);
        }
    }
}

// Stand-in for Huawei HMS Location Kit, not served by any public registry.
package com.huawei.hms.location;

public class Geofence {
    final String uniqueId;
    final double latitude;
    final double longitude;
    final float radius;
    final int conversions;
    final long validContinueTime;
    final int notificationInterval;
    Boolean inside;     // last known state, null before the first fix
    long expiresAt;     // elapsedRealtime in ms, Long.MAX_VALUE for never

    Geofence(String uniqueId, double latitude, double longitude, float radius, int conversions,
             long validContinueTime, int notificationInterval) {
        this.uniqueId = uniqueId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.conversions = conversions;
        this.validContinueTime = validContinueTime;
        this.notificationInterval = notificationInterval;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public static class Builder {
        private String uniqueId;
        private double latitude;
        private double longitude;
        private float radius;
        private int conversions;
        private long validContinueTime = -1L;
        private int notificationInterval;

        public Builder setUniqueId(String uniqueId) {
            this.uniqueId = uniqueId;
            return this;
        }

        // -1 means the fence never expires
        public Builder setValidContinueTime(long validContinueTime) {
            this.validContinueTime = validContinueTime;
            return this;
        }

        public Builder setRoundArea(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        // 1 = enter, 2 = exit (bit flags)
        public Builder setConversions(int conversions) {
            this.conversions = conversions;
            return this;
        }

        public Builder setNotificationInterval(int notificationInterval) {
            this.notificationInterval = notificationInterval;
            return this;
        }

        public Geofence build() {
            if (uniqueId == null) {
                throw new IllegalArgumentException("unique id not set");
            }
            return new Geofence(uniqueId, latitude, longitude, radius, conversions, validContinueTime, notificationInterval);
        }
    }
}

// Stand-in for Huawei HMS Location Kit, not served by any public registry.
package com.huawei.hms.location;

public class LocationRequest {
    int priority = 102;
    long interval = 3600000L;
    float smallestDisplacement;
    long expirationDuration = Long.MAX_VALUE;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long interval) {
        this.interval = interval;
        return this;
    }

    // LocationManager has no separate fastest rate; updates follow the interval.
    public LocationRequest setFastestInterval(long fastestInterval) {
        return this;
    }

    public LocationRequest setSmallestDisplacement(float smallestDisplacement) {
        this.smallestDisplacement = smallestDisplacement;
        return this;
    }

    public LocationRequest setExpirationDuration(long expirationDuration) {
        this.expirationDuration = expirationDuration;
        return this;
    }
}

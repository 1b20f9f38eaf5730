package com.talvario.sdk;

import com.talvario.sdk.tuple.Location;

/**
 * Keeps an estimate of the current location, replacing it only when a new location
 * is judged better, mainly by age and accuracy.
 */
public class LocationEstimator {

    public static String TAG = "LocationEstimator";
    public Location currentLocation;

    /**
     * Static, so shared by all instances. A repeat of the last ignored message is logged at
     * verbose, a new one at info.
     */
    public static String lastIgnoredMessage;

    public Location getCurrentLocation() {
        CLog.v(TAG, "getCurrentLocation " + currentLocation);
        return currentLocation;
    }

    /**
     * Uses the input location and the existing current location to estimate a better current location.
     * @param newLocation can be null if null is possible for the caller -- just returns curr location
     * @return current location, after adjustment
     */
    public synchronized Location updateCurrentLocation(Location newLocation) {
        Location currentLocation = getCurrentLocation();
        if (newLocation == null) {
            return currentLocation;
        }

        if (isBetterLocation(newLocation, currentLocation)) {
            CLog.v(TAG, "updateCurrentLocation: replacing " + currentLocation + " with " + newLocation);
            synchronized (this) {
                this.currentLocation = newLocation;
                return newLocation;
            }
        } else {
            CLog.v(TAG, "updateCurrentLocation: ignoring " + newLocation + ", existing " + currentLocation);
        }
        return currentLocation;
    }

    /**
     * Determines whether one Location reading is better than the current Location fix
     *
     * @param location            The new Location that you want to evaluate
     * @param currentBestLocation The current Location fix, to which you want to compare the new one
     * @return true if the new location is better than the current location
     */
    public boolean isBetterLocation(Location location, Location currentBestLocation) {
        // Basic requirements
        if (currentBestLocation == null) {
            // A new location is always better than no location
            return true;
        }
        final long TWO_MINUTES = 1000L * 60 * 2;
        // Check whether the new location fix is newer or older
        long timeDelta = location.epoch - currentBestLocation.epoch;
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.acc - currentBestLocation.acc);
        // once it's more than two minutes newer, accept it even if worse,
        // unless it is much less accurate and lies within its own accuracy radius of the current one
        if (isSignificantlyNewer) {
            float distance = location.distanceTo(currentBestLocation);
            // Example: a fix 3 minutes newer with acc 150 against 20 gives a delta of 130. It is
            // rejected only if it lies closer than 150 to the current fix.
            if (accuracyDelta > 100 && distance < location.acc) {
                String msg = "ignoring low accuracy location "
                        + "new_acc=" + location.acc
                        + " curr_acc=" + currentBestLocation.acc
                        + " dist=" + distance;
                if (msg.equals(lastIgnoredMessage)) {
                    CLog.v(TAG, msg);
                } else {
                    lastIgnoredMessage = msg;
                    CLog.i(TAG, null, msg, null);
                }
                return false;
            } else {
                return true;
            }
        } else if (isSignificantlyOlder) {
            return false;
        }

        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = location.gps == currentBestLocation.gps;

        // Determine location quality using a combination of timeliness and accuracy
        return isMoreAccurate ||
                (isNewer && !isLessAccurate) ||
                (isNewer && !isSignificantlyLessAccurate && isFromSameProvider);
    }


}

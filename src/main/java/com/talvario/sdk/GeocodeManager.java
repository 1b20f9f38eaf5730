package com.talvario.sdk;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;

import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.TripListChange;
import com.talvario.sdk.util.Sp;

import java.util.List;
import java.util.Locale;

/**
 * Reverse-geocodes the start and end of the stored trips into locality, admin area and country
 * code. A geo status is 0 when not tried, the number of failed tries, or -1 when done; a locale
 * change resets all statuses so the names are fetched again in the new language.
 */
public class GeocodeManager {
    private static final String TAG = "GeocodeManager";
    public static final int GEO_STATUS_SUCCESS = -1;
    public static final int MAX_TRIES = 3;

    public final Model model;
    public final Object lock;
    public Locale locale = Locale.getDefault();

    public GeocodeManager(Model model, Object lock) {
        this.model = model;
        this.lock = lock;
    }

    private SQLiteDatabase getDatabase() {
        return TripDatabaseHelper.getInstance(model.getContext());
    }

    public void setLocale(Locale locale) {
        String name = locale.toString();
        String previous = Sp.get(model.getContext()).getString("geocode_locale", null);
        this.locale = locale;
        if (name.equals(previous)) {
            return;
        }
        CLog.i(TAG, null, "locale " + previous + " -> " + name, null);
        if (previous != null) {
            ContentValues cv = new ContentValues();
            cv.put("start_geo_status", 0);
            cv.put("end_geo_status", 0);
            synchronized (lock) {
                getDatabase().update("trips", cv, null, null);
            }
        }
        Sp.get(model.getContext()).edit().putString("geocode_locale", name).apply();
    }

    /** Geocodes the trip ends still due; blocking, so called off the main thread. */
    public void updateGeocodes() {
        if (!Geocoder.isPresent()) {
            CLog.v(TAG, "no geocoder");
            return;
        }
        Geocoder geocoder = new Geocoder(model.getContext(), locale);
        int updated = 0;
        Cursor cursor = null;
        try {
            synchronized (lock) {
                cursor = getDatabase().query("trips",
                        new String[]{"drive_id", "start_lat", "start_lon", "start_geo_status", "end_lat", "end_lon", "end_geo_status"},
                        "hide=0 and ((start_geo_status>=0 and start_geo_status<?) or (end_geo_status>=0 and end_geo_status<?))",
                        new String[]{String.valueOf(MAX_TRIES), String.valueOf(MAX_TRIES)}, null, null, "start_ts desc");
            }
            while (cursor.moveToNext()) {
                ContentValues cv = new ContentValues();
                geocode(geocoder, cv, "start", cursor.getDouble(1), cursor.getDouble(2), cursor.getInt(3));
                geocode(geocoder, cv, "end", cursor.getDouble(4), cursor.getDouble(5), cursor.getInt(6));
                if (cv.size() > 0) {
                    synchronized (lock) {
                        getDatabase().update("trips", cv, "drive_id=?", new String[]{cursor.getString(0)});
                    }
                    updated++;
                }
            }
        } catch (Exception e) {
            CLog.e(TAG, "updateGeocodes", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        CLog.v(TAG, "updateGeocodes updated=" + updated);
        if (updated > 0) {
            BusProvider.bus.post(TripListChange.LOCAL);
        }
    }

    private void geocode(Geocoder geocoder, ContentValues cv, String end, double lat, double lon, int status) {
        if (status < 0 || status >= MAX_TRIES || (lat == 0 && lon == 0)) {
            return;
        }
        try {
            List<Address> addresses = geocoder.getFromLocation(lat, lon, 1);
            if (addresses != null && !addresses.isEmpty()) {
                Address a = addresses.get(0);
                cv.put(end + "_geo_status", GEO_STATUS_SUCCESS);
                cv.put(end + "_geo_locality", a.getLocality() != null ? a.getLocality() : a.getSubAdminArea());
                cv.put(end + "_geo_admin_area", a.getAdminArea());
                cv.put(end + "_geo_country_code", a.getCountryCode());
                return;
            }
        } catch (Exception e) {
            CLog.w(TAG, "geocode " + end + " failed: " + e.getMessage(), null);
        }
        cv.put(end + "_geo_status", status + 1);
    }
}

package com.talvario.sdk;

import android.content.Context;

import com.talvario.sdk.types.LatLng;
import com.talvario.sdk.types.MapEvent;
import com.talvario.sdk.types.MapScoredTrip;
import com.talvario.sdk.types.MapUnscoredTrip;
import com.talvario.sdk.types.MapWaypoint;
import com.talvario.sdk.types.SimpleLocation;
import com.talvario.sdk.util.GsonHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * Reads trip paths for maps: a scored trip from its downloaded result (results/<driveId>.gz, JSON
 * with waypoints and events), a pending trip from the locations recorded on the phone
 * (pending/<driveId>.gz, or the uncompressed file while recording; one SimpleLocation JSON per line).
 */
public class MapDataReader {
    private static final String TAG = "MapDataReader";
    public final Context context;

    /** Layout of a downloaded result file. */
    static class Result {
        List<MapWaypoint> waypoints;
        List<MapEvent> events;
    }

    public MapDataReader(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Null when the result has not been downloaded or cannot be read. */
    public MapScoredTrip getScoredDrive(String driveId) {
        File file = new File(context.getDir("results", Context.MODE_PRIVATE), driveId + ".gz");
        if (!file.exists()) {
            return null;
        }
        try (InputStreamReader reader = new InputStreamReader(new GZIPInputStream(new FileInputStream(file)), "UTF-8")) {
            Result result = GsonHelper.getGson().fromJson(reader, Result.class);
            if (result == null) {
                return null;
            }
            List<MapWaypoint> waypoints = result.waypoints != null ? result.waypoints : new ArrayList<MapWaypoint>();
            List<LatLng> points = new ArrayList<>();
            for (MapWaypoint w : waypoints) {
                points.add(new LatLng(w.lat, w.lon));
            }
            return new MapScoredTrip(points, result.events != null ? result.events : new ArrayList<MapEvent>(), waypoints);
        } catch (Exception e) {
            CLog.e(TAG, "getScoredDrive " + driveId, e);
            return null;
        }
    }

    /** The recorded locations; empty when none were recorded on this phone. */
    public MapUnscoredTrip getPendingDrive(String driveId) {
        File dir = context.getDir("pending", Context.MODE_PRIVATE);
        File gz = new File(dir, driveId + ".gz");
        File raw = new File(dir, driveId);
        List<SimpleLocation> locations = new ArrayList<>();
        try {
            InputStream in = gz.exists() ? new GZIPInputStream(new FileInputStream(gz))
                    : raw.exists() ? new FileInputStream(raw) : null;
            if (in != null) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                        if (!line.isEmpty()) {
                            locations.add(GsonHelper.getGson().fromJson(line, SimpleLocation.class));
                        }
                    }
                }
            }
        } catch (Exception e) {
            CLog.e(TAG, "getPendingDrive " + driveId, e);
        }
        return new MapUnscoredTrip(locations);
    }
}

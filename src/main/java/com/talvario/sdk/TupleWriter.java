/*
 * Serializes SDK telemetry records to JSON with the shared Gson instance and hands them to the
 * filter engine, either as a single named value or as an entry appended to a named list. Most
 * writers drop null input, and many also check the phone telematics logging flag before passing
 * the record to enqueueTuple. WiFi records also need the WiFi logging flag. When Fe.getMaybeNull
 * has no engine yet, enqueueTuple keeps the JSON in the shared static pendingTuples list. The next
 * call that finds the engine flushes that list in arrival order. Config blocks and locations skip
 * the buffer and go straight to the engine.
 */
package com.talvario.sdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;

import androidx.core.content.ContextCompat;

import com.talvario.FilterEngine.FilterEngineIF;
import com.talvario.sdk.cms.CmsProvider;
import com.talvario.sdk.cms.types.UserActivity;
import com.talvario.sdk.cms.types.UserActivityTransition;
import com.talvario.sdk.internal.types.FilterEngineException;
import com.talvario.sdk.internal.types.MemoryUsage;
import com.talvario.sdk.internal.types.NetworkEnvironment;
import com.talvario.sdk.internal.types.WiFiScanList;
import com.talvario.sdk.tuple.BatteryTuple;
import com.talvario.sdk.tuple.DeviceEventTuple;
import com.talvario.sdk.tuple.DockedStateTuple;
import com.talvario.sdk.tuple.Location;
import com.talvario.sdk.tuple.NetworkActivityTuple;
import com.talvario.sdk.tuple.RawModeTuple;
import com.talvario.sdk.tuple.ServiceStateTuple;
import com.talvario.sdk.tuple.StartStopTuple;
import com.talvario.sdk.tuple.UITuple;
import com.talvario.sdk.tuple.WiFiInfoTuple;
import com.talvario.sdk.types.RecordingLevel;
import com.talvario.sdk.util.GsonHelper;
import com.talvario.sdk.util.PermissionUtils;
import com.talvario.sdk.util.Sp;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class TupleWriter {

    /**
     * Holds one serialized record until it is pushed. The single flag makes pushTuple use pushJSON
     * (a named value) instead of pushJSONListEntry (an appended list entry). The JSON is fixed at
     * creation, so later changes to the source object are not reflected.
     */
    private static class PendingTuple {
        public final boolean single;
        public final String name;
        public final String json;

        public PendingTuple(boolean isSingle, String name, String json) {
            this.single = isSingle;
            this.name = name;
            this.json = json;
        }
    }

    /**
     * Records serialized while the filter engine was unavailable, oldest first. Every access in
     * this class holds the list's own monitor, which keeps arrival order across threads.
     */
    public static final List<PendingTuple> pendingTuples = new ArrayList<>();

    /**
     * Last battery record seen by writeBatteryTuple, used to drop consecutive equal readings.
     * clearBatteryTuple resets it so the next reading is written even if unchanged.
     */
    public static BatteryTuple lastBatteryTuple;

    /**
     * Builds the config block and pushes it as the single value config_block straight to the
     * engine from Fe.get, bypassing the pending buffer. Any failure is logged and rethrown as
     * FilterEngineException, so a caller such as writeStartStop stops at that point.
     */
    public static void writeConfig(Context context) {
        ConfigTuple configTuple = buildConfigTuple(context);

        String json = GsonHelper.getGson().toJson(configTuple, new TypeToken<ConfigTuple>() {
        }.getType());
        CLog.v("TupleWriter", json);

        try {
            Fe.get(context).pushJSON("config_block", json);
        } catch (Exception e) {
            CLog.e("TupleWriter", "exception thrown when trying to log config block to filterengine: " + e.getMessage(), e);
            throw new FilterEngineException(e);
        }
    }

    public static void writeStartStop(Context context, StartStopTuple data) {
        CLog.v("TupleWriter", "writing start_stop tuple " + data);
        if (data == null) {
            return;
        }

        // With telematics logging off nothing is written, not even the config block or the WiFi
        // state.
        if (AppConfiguration.phoneTelematicsLoggingEnabled) {
            // A HIGH level marks a recording start, so the config block and a "start" WiFi
            // snapshot are written before the start_stop record. Any other level, including null,
            // records a "stop" snapshot instead.
            if (data.level == RecordingLevel.HIGH) {
                // write config before recording starts
                writeConfig(context);

                // log the wifi state
                writeWiFiConnectionState(context, "start");
            } else {
                writeWiFiConnectionState(context, "stop");
            }

            Type type = new TypeToken<StartStopTuple>() {
            }.getType();
            // start_stop goes through pushJSON as a single named value, not as a list entry.
            enqueueTuple(true, "start_stop", data, type);
        }
    }

    /**
     * Records WiFi state tagged with event. The connected flag comes from ConnectionManager. The
     * enabled flag and the scan list need ACCESS_WIFI_STATE, and the scan list also needs the
     * minimal network-location permission.
     */
    public static void writeWiFiConnectionState(Context context, String event) {
        ConnectionManager connectionManager = ConnectionManager.get(context);
        boolean connected = connectionManager.isWiFiConnected();
        // Stays null when ACCESS_WIFI_STATE is not granted, so the WiFi info record then carries
        // an unknown enabled state rather than false.
        Boolean enabled=null;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
            WifiManager wm = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            enabled = wm.isWifiEnabled();
            if (PermissionUtils.hasMinimalNetLocPermission(context)) {
                // Caps how many access points WiFiScanList keeps, read from the
                // wifi_max_logger_ap_num preference with 5 passed for both fallback arguments.
                int maxAPs = Sp.getPreferenceAsPositiveInteger(Sp.get(),
                        5,
                        "wifi_max_logger_ap_num",
                        "5");

                // log the wifi scan list UNLESS configured to 0
                if (maxAPs>0) {
                    WiFiScanList wifiScanList = new WiFiScanList(wm.getScanResults(), wm.getConnectionInfo(), maxAPs);
                    // The scan list is enqueued before the WiFi info record below, so it reaches
                    // the engine first.
                    writeWiFiScanList(wifiScanList);
                }
            }
        }

        // Called whatever the permissions. writeWiFiInfo still drops the record unless telematics
        // and WiFi logging are both enabled.
        writeWiFiInfo(new WiFiInfoTuple(event, connected, enabled));
    }

    public static ConfigTuple buildConfigTuple(Context context) {
        // Reads preferences through Sp.get(context) and CMS data through a fresh CmsProvider on
        // each call.
        return new ConfigTuple(context, Sp.get(context), new CmsProvider(context));
    }

    /**
     * Logs the given object as a list entry with the given name.
     */
    public static <T> void push(String name, T data, Type type) {
        enqueueTuple(false, name, data, type);
    }

    /**
     * Same as push, but stores the record as a single named value through pushJSON instead of
     * appending to a list.
     */
    public static <T> void pushSingle(String name, T data, Type type) {
        enqueueTuple(true, name, data, type);
    }

    /**
     * Writes the given location to the filter engine.
     */
    public static void writeLocation(Location tuple) {
        // Unlike the other writers, locations are never buffered. If the engine is not ready or
        // the tuple is null, the record is dropped with only an info line. A serialization or push
        // error is logged and swallowed, not rethrown.
        if (AppConfiguration.phoneTelematicsLoggingEnabled) {
            FilterEngineIF feif = Fe.getMaybeNull();
            if (feif != null && tuple != null) {
                try {
                    String json = GsonHelper.getGson().toJson(tuple);
                    feif.pushLocationAsJSON(json, tuple.gps);
                } catch (Exception e) {
                    CLog.e("TupleWriter", "Error recording location=" + tuple, e);
                }
            } else {
                CLog.i("TupleWriter", null, "Dropping Location record", null);
            }
        }

    }

    /**
     * UI records are enqueued whenever non-null, without checking the telematics logging flag.
     */
    public static void writeUiTuple(UITuple data) {
        CLog.v("TupleWriter", "writing ui tuple " + data);
        if (data == null) {
            return;
        }

        Type type = new TypeToken<UITuple>() {
        }.getType();
        enqueueTuple(false, "ui", data, type);
    }

    /**
     * Fraud records are enqueued whenever non-null, regardless of the telematics logging flag.
     */
    public static void writeFraudTuple(DeviceEventTuple data) {
        CLog.v("TupleWriter", "writing fraud tuple " + data);
        if (data == null) {
            return;
        }

        Type type = new TypeToken<DeviceEventTuple>() {
        }.getType();
        enqueueTuple(false, "fraud", data, type);
    }

    public static void writeDockedStateTuple(DockedStateTuple data) {
        CLog.v("TupleWriter", "writing dockedstate tuple " + data);
        if (data == null) {
            return;
        }

        Type type = new TypeToken<DockedStateTuple>() {
        }.getType();
        // Docked state is also written regardless of the logging flags.
        enqueueTuple(false, "docked_state", data, type);
    }

    public static void writeWiFiInfo(WiFiInfoTuple data) {
        CLog.v("TupleWriter", "writing wifiinfo tuple " + data);
        if (data == null) {
            return;
        }

        // WiFi info needs both the telematics and the WiFi logging flags.
        if (AppConfiguration.phoneTelematicsLoggingEnabled && AppConfiguration.wifiLoggingEnabled) {
            Type type = new TypeToken<WiFiInfoTuple>() {
            }.getType();
            enqueueTuple(false, "wifiInfo", data, type);
        }
    }

    public static void writeWiFiScanList(WiFiScanList data) {
        CLog.v("TupleWriter", "writing wifiscan tuple " + data);
        if (data == null) {
            return;
        }

        if (AppConfiguration.phoneTelematicsLoggingEnabled && AppConfiguration.wifiLoggingEnabled) {
            Type type = new TypeToken<WiFiScanList>() {
            }.getType();
            enqueueTuple(false, "wifiscan", data, type);
        }
    }

    public static void writeNetworkActivity(NetworkActivityTuple network) {
        CLog.v("TupleWriter", "writing network activity tuple " + network);
        if (network == null) {
            return;
        }

        if (AppConfiguration.phoneTelematicsLoggingEnabled) {
            Type type = new TypeToken<NetworkActivityTuple>() {
            }.getType();
            enqueueTuple(false, "network_activity", network, type);
        }
    }

    public static void writeUserActivityTransition(UserActivityTransition data) {
        CLog.v("TupleWriter", "writing user activity transition tuple " + data);
        if (data == null) {
            return;
        }

        if (AppConfiguration.phoneTelematicsLoggingEnabled) {
            Type type = new TypeToken<UserActivityTransition>() {
            }.getType();
            enqueueTuple(false, "user_activity_transition", data, type);
        }
    }

    public static void writeUserActivity(UserActivity data) {
        CLog.v("TupleWriter", "writing user activity tuple " + data);
        if (data == null) {
            return;
        }

        if (AppConfiguration.phoneTelematicsLoggingEnabled) {
            Type type = new TypeToken<UserActivity>() {
            }.getType();
            enqueueTuple(false, "user_activity", data, type);
        }
    }

    public static void writeBatteryTuple(BatteryTuple data) {
        if (data == null) {
            return;
        }

        // Only a record equal to the immediately preceding one is skipped. For example, readings
        // A, A, B, A write A, B, A.
        if (lastBatteryTuple != null && lastBatteryTuple.equals(data)) {
            CLog.d("TupleWriter", "skipping duplicate battery tuple "+data);
            return;
        }
        CLog.d("TupleWriter", "writing battery tuple "+data);

        if (AppConfiguration.phoneTelematicsLoggingEnabled) {
            Type type = new TypeToken<BatteryTuple>() {
            }.getType();
            enqueueTuple(false, "battery", data, type);
        }
        // Remembered even when telematics logging is off, so the same reading seen again after the
        // flag turns on is still treated as a duplicate.
        lastBatteryTuple = data;
    }

    public static void clearBatteryTuple() {
        lastBatteryTuple = null;
    }

    public static void writeNetworkEnvironment(NetworkEnvironment data) {
        CLog.v("TupleWriter", "writing NetworkEnvironment tuple " + data);
        if (data == null) {
            return;
        }

        Type type = new TypeToken<NetworkEnvironment>() {
        }.getType();
        // Network environment records skip the logging flag check.
        enqueueTuple(false, "net_env", data, type);
    }

    public static void writeMemoryUsage(MemoryUsage data) {
        CLog.v("TupleWriter", "writing MemoryUsage tuple " + data);
        Type type = new TypeToken<MemoryUsage>() {
        }.getType();
        // Memory usage is stored as the single value memory and is enqueued regardless of the
        // telematics logging flag.
        enqueueTuple(true, "memory", data, type);
    }

    public static <T> void enqueueTuple(boolean isSingle, String name, T data, Type type) {
        // Serialized before the engine check, so the stored JSON reflects the object as it was at
        // call time.
        String json = GsonHelper.getGson().toJson(data, type);

        FilterEngineIF feif = Fe.getMaybeNull();
        PendingTuple pendingTuple = new PendingTuple(isSingle, name, json);
        // With an engine, all buffered records are pushed oldest first under the buffer lock, then
        // the new record. For example, three records buffered during startup followed by a battery
        // reading give four pushes in that order and an info line reporting 3 early tuples.
        if (feif != null) {
            int wroteCount = 0;
            synchronized (pendingTuples) {
                if (!pendingTuples.isEmpty()) {
                    wroteCount = pendingTuples.size();
                    while (!pendingTuples.isEmpty()) {
                        // Each record is removed only after its push returns. A
                        // FilterEngineException from pushTuple therefore reaches the caller with
                        // the failed record and those after it still buffered.
                        pushTuple(feif, pendingTuples.get(0));
                        pendingTuples.remove(0);
                    }
                }
                pendingTuples.clear();
            }
            if (wroteCount>0) {
                CLog.i("TupleWriter", null, "Wrote " + wroteCount + " early tuples", null);
            }
            // Pushed outside the lock. On this path the new record never enters the buffer.
            pushTuple(feif, pendingTuple);
        }  else  {
            // the filter engine is not available yet, keep the tuple until it is
            synchronized (pendingTuples) {
                pendingTuples.add(pendingTuple);
            }
            CLog.v("TupleWriter", "Saving early tuple " + name);
        }

    }

    /**
     * Chooses pushJSON for single records and pushJSONListEntry for list records, both keyed by
     * the record name. Engine errors are logged with that name and rethrown as
     * FilterEngineException.
     */
    public static void pushTuple(FilterEngineIF feif, PendingTuple pendingTuple) {
        try {
            if (pendingTuple.single) {
                feif.pushJSON(pendingTuple.name, pendingTuple.json);
            } else {
                feif.pushJSONListEntry(pendingTuple.name, pendingTuple.json);
            }
        } catch (Exception e) {
            CLog.e("TupleWriter", "exception thrown when trying to push tuple with name: " + pendingTuple.name + " exception: " + e.getMessage());
            throw new FilterEngineException(e);
        }
    }

    public static void writeRawModeTuple(RawModeTuple data) {
        CLog.v("TupleWriter", "writing raw_mode_calculation tuple " + data);
        if (data == null) {
            return;
        }

        // Raw mode calculations are appended as list entries only while telematics logging is on.
        if (AppConfiguration.phoneTelematicsLoggingEnabled) {
            Type type = new TypeToken<RawModeTuple>() {
            }.getType();
            enqueueTuple(false, "raw_mode_calculation", data, type);
        }
    }

    public static void writeServiceState(ServiceStateTuple data) {
        CLog.v("TupleWriter", "writing ServiceState tuple " + data);
        if (data == null) {
            return;
        }

        Type type = new TypeToken<ServiceStateTuple>() {
        }.getType();
        // Service state records are enqueued whenever non-null, without any logging flag check.
        enqueueTuple(false, "service_state", data, type);
    }
}

/*
 * Wraps one process-wide filter engine behind static accessors, creating it lazily on the first
 * get. In a real environment it loads the native library once per process, initializes the engine
 * with two app-private directories, and configures it from shared preferences; a fake environment
 * gets a stub and skips all three steps. Either way the engine clock is logged at construction and
 * then every ten minutes on the main looper. Reconfiguration compares a freshly read EngineConfig
 * with the static lastConfig and calls configure only when they differ.
 */
package com.talvario.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.talvario.FilterEngine.FilterEngine;
import com.talvario.FilterEngine.FilterEngineIF;
import com.talvario.FilterEngine.FilterEngineStub;
import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.Device;
import com.talvario.sdk.util.ConfigUtil;
import com.talvario.sdk.util.Sp;

import java.io.File;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * The lint warning is suppressed for the static instance, which keeps a Context and a Handler.
 */
@SuppressLint("StaticFieldLeak")
public class Fe {

    // Interval between periodic logs of the filter engine clock (10 minutes).
    public static final long clockLogIntervalMs = TimeUnit.MINUTES.toMillis(10);

    public static Fe instance;
    /**
     * Guarded by the Fe class lock, so loadLibrary runs at most once per process even if several
     * Fe objects are built.
     */
    public static boolean nativeLoaded = false;
    /**
     * Static, so it holds the configuration last applied by any instance; set only after configure
     * succeeds.
     */
    public static EngineConfig lastConfig = null;

    public final FilterEngineIF engine;
    public final Handler handler;
    public final Context context;
    public final Configuration configuration;

    public Fe(Context context, Configuration configuration,
                               boolean isFakeEnvironment) {
        this.context = context;
        this.configuration = configuration;
        if (!isFakeEnvironment) {
            CLog.i("FilterEngine", null, "Loading native libraries", null);
            this.engine = new FilterEngine();
            synchronized (Fe.class) {
                if (!nativeLoaded) {
                    System.loadLibrary("filterengine");
                    nativeLoaded = true;
                }
            }
            // Initialize precedes configure, and both follow the library load.
            initializeEngine();
            reconfigureFilterEngineIfNecessary(false);
        } else {
            // Without native libraries a stub engine is used instead.
            CLog.w("FilterEngine", "Skipping loading of native libraries", null);
            this.engine = new FilterEngineStub();
        }
        logCurrentTime();
        this.handler = new Handler(Looper.getMainLooper());
        // logRunnable is a field initializer and already exists here; it reposts itself, so this
        // one post starts the ten-minute cycle.
        this.handler.postDelayed(logRunnable, clockLogIntervalMs);
    }


    private void initializeEngine() {
        CLog.i("FilterEngine", null, "initialize", null);
        // getDir creates each directory if needed; both paths get a trailing slash before being
        // passed to the engine.
        File dataDir = context.getDir("fil", Context.MODE_PRIVATE);
        File configDir = context.getDir("etc", Context.MODE_PRIVATE);
        try {
            engine.initialize(dataDir.getAbsolutePath() + "/", configDir.getAbsolutePath() +
                    "/", 900, configuration.isReleaseMode());
        } catch (Exception e) {
            String message = "filterengine initialize failed due to exception: " + e.getMessage();
            CLog.e("FilterEngine", message, e);
            // A failure aborts construction, so get throws, instance stays null, and the next get
            // tries again.
            throw new RuntimeException(e);
        }
    }

    /**
     * On the first call, builds the wrapper from the app configuration and
     * Device.isFakeEnvironment; later calls return the same engine and ignore the context.
     */
    public static synchronized FilterEngineIF get(Context context) {
        if (instance == null) {
            instance = new Fe(context, AppConfiguration.getConfiguration(context),
                    Device.isFakeEnvironment);
        }

        return instance.getEngine();
    }

    @Deprecated
    public static synchronized FilterEngineIF getMaybeNull() {
        if (instance == null) {
            CLog.d("FilterEngine", "FilterEngine has not been initialized yet");
            return null;
        }
        return instance.getEngine();
    }

    public static synchronized Fe getWrapper(Context context) {
        get(context);
        return instance;
    }

    /**
     * Replaces the shared wrapper; later get calls return its engine without building one, and
     * passing null makes the next get build afresh.
     */
    public static synchronized void setWrapper(Fe wrapper) {
        instance = wrapper;
    }

    public FilterEngineIF getEngine() {
        return engine;
    }

    // Logs the engine clock and reschedules itself.
    public final Runnable logRunnable = new Runnable() {
        @Override
        public void run() {
            logCurrentTime();
            handler.postDelayed(this, clockLogIntervalMs);
        }
    };

    /**
     * A failure to read the clock is rethrown unchecked; when run from logRunnable, that happens
     * on the main thread.
     */
    public void logCurrentTime() {
        try {
            CLog.i("FilterEngine", null,
                    "current filterengine clock time in epoch milliseconds " +
                            this.engine.getClock(), null);
        } catch (Exception e) {
            String message = "exception thrown when trying to access filterengine " +
                    "clock: " + e.getMessage();
            CLog.e("FilterEngine", message, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads the current preferences and reconfigures only when they differ from lastConfig; e.g.
     * toggling only sensor_mag_enabled makes equals false and triggers configure, while an
     * unchanged read is just logged.
     */
    public void reconfigureFilterEngineIfNecessary(boolean enableRawData) {
        CLog.v("FilterEngine", "readConfiguration");
        // Built outside the try, so anything thrown while reading or validating preferences
        // escapes without the wrapping below.
        EngineConfig newConfig = new EngineConfig(enableRawData);
        if (!newConfig.equals(lastConfig)) {
            try {
                this.engine.configure(newConfig.gyroEnabled, newConfig.magEnabled,
                        newConfig.pressureEnabled, newConfig.gravEnabled, newConfig.rawDataEnabled,
                        newConfig.jsonConfig, newConfig.sampleRateHz,
                        newConfig.gyroFormat);
                CLog.i("FilterEngine", null,
                        "FilterEngine config has changed so FilterEngine reconfigured. " +
                                "Old config: [" + lastConfig + "] New config: [" + newConfig + "]", null);
                // Updated only on success, so after a failure the next call sees the difference
                // again and retries.
                lastConfig = newConfig;
            } catch (Exception e) {
                String message = "FilterEngine config failed so current configuration " +
                        "kept. Exception: " + e.getMessage();
                CLog.e("FilterEngine", message, e);
                throw new RuntimeException(e);
            }
        } else {
            CLog.i("FilterEngine", null,
                    "FilterEngine config has not changed so current configuration kept", null);
        }
    }

    /**
     * Snapshot of the engine settings; equals and hashCode cover all eight fields, so a change in
     * any one triggers reconfiguration.
     */
    private static class EngineConfig {
        public final boolean gyroEnabled, magEnabled, pressureEnabled, gravEnabled, rawDataEnabled;
        public final String jsonConfig;
        public final int sampleRateHz;
        public final String gyroFormat;

        public EngineConfig(boolean enableRawData) {
            // Gyro is always enabled and gravity always disabled; the other values come from
            // preferences or the argument.
            gyroEnabled = true;
            magEnabled = Sp.get().getBoolean("sensor_mag_enabled",
                    AppConfiguration.PREF_RECORD_MAGNETOMETER_DEFAULT);
            pressureEnabled = Sp.get().getBoolean("sensor_pressure_enabled",
                    AppConfiguration.PREF_RECORD_PRESSURE_DEFAULT);
            gravEnabled = false;
            rawDataEnabled = enableRawData;
            jsonConfig = Sp.get().getString("filterengine_config_json", "");
            ConfigUtil.validateFeJsonConfigString(jsonConfig);
            // Read as an integer, with -1 supplied both as the default and as the default string.
            sampleRateHz =
                Sp.getPreferenceAsInteger(Sp.get(), -1, "accel_gyro_sample_rate_hz", "-1");
            gyroFormat = Sp.get().getString("filterengine_gyro_data_format_string", "%.3f");
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            EngineConfig config = (EngineConfig) o;
            if (gyroEnabled != config.gyroEnabled) return false;
            if (magEnabled != config.magEnabled) return false;
            if (pressureEnabled != config.pressureEnabled) return false;
            if (gravEnabled != config.gravEnabled) return false;
            if (rawDataEnabled != config.rawDataEnabled) return false;
            if (sampleRateHz != config.sampleRateHz) return false;
            if (!Objects.equals(gyroFormat, config.gyroFormat)) return false;
            return Objects.equals(jsonConfig, config.jsonConfig);
        }

        @Override
        public int hashCode() {
            // Uses the usual 31-multiplier combination over the same fields that equals compares,
            // so equal configs hash equally.
            int result = (gyroEnabled ? 1 : 0);
            result = 31 * result + (magEnabled ? 1 : 0);
            result = 31 * result + (pressureEnabled ? 1 : 0);
            result = 31 * result + (gravEnabled ? 1 : 0);
            result = 31 * result + (rawDataEnabled ? 1 : 0);
            result = 31 * result + (jsonConfig != null ? jsonConfig.hashCode() : 0);
            result = 31 * result + sampleRateHz;
            result = 31 * result + (gyroFormat != null ? gyroFormat.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return new StringBuilder("{enableGyro=")
                    .append(gyroEnabled)
                    .append(", enableMag=")
                    .append(magEnabled)
                    .append(", enablePressure=")
                    .append(pressureEnabled)
                    .append(", enableGrav=")
                    .append(gravEnabled)
                    .append(", enableRawData=")
                    .append(rawDataEnabled)
                    .append(", jsonTree=")
                    .append(jsonConfig)
                    .append(", defaultSampleRate=")
                    .append(sampleRateHz)
                    .append(", gyroDataFormatString=")
                    .append(gyroFormat).append("}").toString();
        }
    }
}

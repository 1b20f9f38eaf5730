package com.talvario.drivewell.util;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.talvario.drivewell.app.AppPrefs;
import com.talvario.drivewell.app.configuration.ClientConfigurationManager;
import com.talvario.drivewell.types.configuration.AppConfig;
import com.talvario.sdk.CLog;
import com.talvario.sdk.Model;

import io.reactivex.functions.Consumer;

import java.util.HashMap;

/**
 * Applies server app config: keeps Bluetooth forced on if requested, and pushes app default
 * settings to prefs and device settings.
 */
public class BehaviorManager {
    public static final String TAG = "BehaviorManager";
    public Context mContext;
    public BluetoothWatcher mBluetoothWatcher;
    public ClientConfigurationManager mConfigurationManager;
    public Model mModel;
    public HashMap<String, Consumer<String>> _settingProcessorMap;

    /**
     * mContext must be assigned before init, because starting the watcher registers a receiver
     * with it.
     */
    public BehaviorManager(final Context context, Model model, ClientConfigurationManager configurationManager) {
        mContext = context;
        mModel = model;
        init();
        restart(configurationManager);
    }

    /**
     * The watcher starts before any config arrives. _forceBluetoothOn begins false, so starting
     * does not enable Bluetooth yet.
     */
    private void init() {
        mBluetoothWatcher = new BluetoothWatcher();
        mBluetoothWatcher.start();
        // Each handler ignores a null value. Any text other than "true" (any case) is stored as
        // false, so "TRUE" gives true and "yes" gives false.
        _settingProcessorMap = new HashMap<String, Consumer<String>>() {{
            put("prefers_miles", (v) -> {
                        if (null != v) {
                            AppPrefs.get()
                                    .edit()
                                    .putBoolean("show_miles_preference",
                                            "true".equalsIgnoreCase(v))
                                    .apply();
                        }
                    }
            );
            put("notify_on_new_results", (v) -> {
                if (null != v) {
                    mModel.getDeviceSettingsManager().setNotifyOnNewResults("true".equalsIgnoreCase(v));
                }
            });
            put("notify_on_new_badges", (v) -> {
                if (null != v) {
                    mModel.getDeviceSettingsManager().setNotifyOnNewBadge("true".equalsIgnoreCase(v));
                }
            });
            put("notify_on_new_friend_requests", (v) -> {
                if (null != v) {
                    mModel.getDeviceSettingsManager().setNotifyOnNewFriendRequests("true".equalsIgnoreCase(v));
                }
            });
        }};
    }

    public Consumer<Throwable> getDefaultErrorHandler() {
        return (e) -> CLog.e(TAG, e.toString(), e);
    }

    public void restart(ClientConfigurationManager configurationManager) {
        mConfigurationManager = configurationManager;
        // Errors are only logged. Completion of the config stream stops the watcher and drops the
        // manager.
        mConfigurationManager.subscribe(AppConfig.class, (config) -> {
            mBluetoothWatcher.forceBluetoothOn(config.forcesBluetoothOn);
            for (String key: config.getAppDefaults().keySet()) {
                // Every key from getAppDefaults must be registered in _settingProcessorMap,
                // because get gives null for an unregistered key.
                _settingProcessorMap.get(key).accept(config.getAppDefaults().get(key));
            }
        }, getDefaultErrorHandler(), () -> stop());
    }


    public void stop() {
        mBluetoothWatcher.stop();
        mConfigurationManager = null;
    }


    public class BluetoothWatcher extends BroadcastReceiver {
        public boolean _forceBluetoothOn = false;
        public boolean _startedP = false;
        public BluetoothAdapter _bAdapter;

        public BluetoothWatcher() {
            _bAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        /**
         * Turning the flag off does not disable Bluetooth. It only stops further re-enabling.
         */
        public void forceBluetoothOn(boolean enableP) {
            synchronized (this) {
                _forceBluetoothOn = enableP;
                if (enableP) {
                    turnOnBluetooth();
                }
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            processNewState(intent);
        }

        /**
         * Only a change to STATE_OFF re-enables Bluetooth. The -1 fallback is never read, because
         * hasExtra is checked first.
         */
        public void processNewState(Intent intent) {
            if (null != intent &&
                    intent.hasExtra(BluetoothAdapter.EXTRA_STATE)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (state == BluetoothAdapter.STATE_OFF) {

                    if (_forceBluetoothOn) {
                        turnOnBluetooth();
                    }
                }
            }
        }

        public void start() {
            synchronized (this) {
                // Registers at most once. With no default adapter, nothing is registered.
                if (!_startedP && null != _bAdapter) {
                    try {
                        // Set before registering so a failure can reset it, letting a later start
                        // retry.
                        _startedP = true;
                        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
                        mContext.registerReceiver(this, filter);
                        if (_forceBluetoothOn) {
                            turnOnBluetooth();
                        }
                    } catch (Exception e) {
                        _startedP = false;
                        CLog.e(TAG, e.toString(), e);
                    }
                }
            }
        }

        public void stop() {
            synchronized (this) {
                // Unregisters only when registered, because unregistering an unknown receiver
                // throws IllegalArgumentException.
                if (_startedP) {
                    mContext.unregisterReceiver(this);
                }
                _startedP = false;
            }
        }

        /**
         * Requires a non-null adapter. Enabling is requested only while Bluetooth is off.
         */
        public void turnOnBluetooth() {
            if (!_bAdapter.isEnabled()) {
                _bAdapter.enable();
            }
        }
    }

}

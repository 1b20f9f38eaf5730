package com.talvario.sdk.types;

import android.os.Build;

/**
 * Device state values that the SDK watches and posts on the bus.
 */
public class Device {

    /**
     * True when running on a host without the real device stack (a Robolectric run), where native
     * libraries and Play services are not loaded.
     */
    public static boolean isFakeEnvironment = "robolectric".equals(Build.FINGERPRINT);

    /** A device state value; getDeviceStateType names its kind. */
    public interface DeviceStateChange {
        String getDeviceStateType();
    }

    public enum NetworkState implements DeviceStateChange {
        CONNECTED, DISCONNECTED;

        @Override
        public String getDeviceStateType() {
            return "NetworkState";
        }
    }

    public enum GPSProviderChange implements DeviceStateChange {
        ENABLED, DISABLED;

        @Override
        public String getDeviceStateType() {
            return "GPSProvider";
        }
    }

    public enum NetlocProviderChange implements DeviceStateChange {
        ENABLED, DISABLED;

        @Override
        public String getDeviceStateType() {
            return "NetlocProvider";
        }
    }

    public enum WiFiState implements DeviceStateChange {
        ON, OFF, UNKNOWN;

        @Override
        public String getDeviceStateType() {
            return "WiFiState";
        }
    }

    public enum BluetoothState implements DeviceStateChange {
        ON, OFF;

        @Override
        public String getDeviceStateType() {
            return "BluetoothState";
        }
    }

    public enum LocationPermissionState implements DeviceStateChange {
        ALWAYS, WHEN_IN_USE, PERMISSION_DENIED, SYSTEM_DISABLED;

        @Override
        public String getDeviceStateType() {
            return "LocationPermission";
        }
    }

    public enum ActivityRecognitionPermissionState implements DeviceStateChange {
        GRANTED, DENIED;

        @Override
        public String getDeviceStateType() {
            return "ActivityRecognitionPermission";
        }
    }

    public enum IgnoreBatteryOptimizationState implements DeviceStateChange {
        ON, OFF;

        @Override
        public String getDeviceStateType() {
            return "IgnoreBatteryOptimization";
        }
    }
}

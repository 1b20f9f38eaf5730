package com.talvario.sdk.tuple;

/** Device events recorded and sent to the server; the value is stored in the events database. */
public enum DeviceEvent {
    ACCEL_FAILURE(1),
    ACTIVITY_RECOGNITION_PERMISSION_GRANTED(2),
    ACTIVITY_RECOGNITION_PERMISSION_MISSING(3),
    AIRPLANE_MODE_OFF(4),
    AIRPLANE_MODE_ON(5),
    APP_INSTALLED(6),
    BLUETOOTH_OFF(7),
    BLUETOOTH_ON(8),
    BTLE_CONNECT_FAILURE(9),
    BTLE_CONNECT_SUCCESS(10),
    DEVICE_IS_JAILBROKEN(11),
    DEVICE_LOW_BATTERY(12),
    DEVICE_OKAY_BATTERY(13),
    DOZE_MODE_OFF(14),
    DOZE_MODE_ON(15),
    FOREGROUND_SERVICE_START(16),
    FOREGROUND_SERVICE_STOP(17),
    GEOFENCING_DISABLED(18),
    GEOFENCING_ENABLED(19),
    GPS_BACKGROUND_PERMISSION_MISSING(20),
    GPS_FAILURE(21),
    GPS_PERMISSION_GRANTED(22),
    GPS_PERMISSION_MISSING(23),
    GYRO_FAILURE(24),
    IGNORE_BATTERY_OPTIMIZATION_OFF(25),
    IGNORE_BATTERY_OPTIMIZATION_ON(26),
    INVALID_COUNTRY(27),
    LIBRARY_INITIALIZED(28),
    LOCATION_SERVICES_AVAILABLE(29),
    LOCATION_SERVICES_MISSING(30),
    LOCATION_SERVICES_OFF(31),
    LOCATION_SERVICES_ON(32),
    LOW_BATTERY(33),
    MOCK_LOCATION_PROVIDER(34),
    NETLOC_OFF(35),
    NETLOC_ON(36),
    OKAY_BATTERY(37),
    POWER_SAVE_MODE_OFF(38),
    POWER_SAVE_MODE_ON(39),
    PUSH_NOTIFICATION_DISMISSED(40),
    PUSH_NOTIFICATION_OFF(41),
    PUSH_NOTIFICATION_ON(42),
    PUSH_NOTIFICATION_OPENED(43),
    PUSH_NOTIFICATION_RECEIVED(44),
    QUOTE_REQUESTED(45),
    STANDBY_OFF(46),
    STANDBY_ON(47),
    TRIP_INTERRUPTED(48),
    UPLOAD_WIFI_ONLY_OFF(49),
    UPLOAD_WIFI_ONLY_ON(50),
    USER_LABEL_WHILE_RECORDING(51),
    USER_PRESENT(52),
    VALID_COUNTRY(53);

    public final int value;

    DeviceEvent(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** Null for an unknown value. */
    public static DeviceEvent valueOf(int value) {
        for (DeviceEvent e : values()) {
            if (e.value == value) {
                return e;
            }
        }
        return null;
    }
}

/*
 * Twenty plain constants with no fields or methods; their ordinal values follow this order, so
 * inserting one renumbers those after it.
 */
package com.talvario.sdk.internal.types;

// Reasons for restarting a Bluetooth scan.
public enum BtScanRestart {

    DEVICE_STILL, CONFIG_CHANGE, SCREEN_ON,
    BLUETOOTH_TOGGLE, GPS_ENABLED_CHANGE, WIFI_LOST, DOZE_MODE_OFF, SCAN_RESULT,
    START_TAG_CONNECTION, BATTERY_CHARGING, POWER_CONNECTED, POWER_DISCONNECTED,
    BATTERY_LOW, BATTERY_OK, BLUETOOTH_HEADSET, BLUETOOTH_A2DP,
    TAG_LINKING_START, TAG_LINKING_END, SERVICE_START, PING_SCAN

}

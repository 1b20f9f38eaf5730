package com.talvario.sdk.types;

import com.talvario.sdk.internal.types.NotificationPermissionState;
import com.talvario.sdk.tuple.DeviceEventTuple;
import com.talvario.sdk.tuple.DeviceTuple;
import com.talvario.sdk.tuple.SdkConfigTuple;

import java.util.List;

/**
 * Device settings and state sent with update_device_settings.
 */
public class DeviceSettingsRequest {
    public final String pushToken;
    public final boolean pushNewResults;
    public final boolean pushFriendRequests;
    public final boolean pushNewBadge;
    public final NotificationPermissionState notificationPermission;
    public final boolean uploadOnWifiOnly;
    public final boolean hasGyroscope;
    public final String packageName;
    public final int waitingForUploadCount;
    public final int pendingLogFileCount;
    public final DeviceTuple device;
    public final List<NonStartReasons> nonStartReasons;
    public final Device.LocationPermissionState locationPermission;
    public final SdkConfigTuple sdkConfig;
    public final List<DeviceEventTuple> events;

    public DeviceSettingsRequest(String pushToken, boolean pushNewResults, boolean pushFriendRequests,
                                 boolean pushNewBadge, NotificationPermissionState notificationPermission,
                                 boolean uploadOnWifiOnly, boolean hasGyroscope, String packageName,
                                 int waitingForUploadCount, int pendingLogFileCount, DeviceTuple device,
                                 List<NonStartReasons> nonStartReasons, Device.LocationPermissionState locationPermission,
                                 SdkConfigTuple sdkConfig, List<DeviceEventTuple> events) {
        this.pushToken = pushToken;
        this.pushNewResults = pushNewResults;
        this.pushFriendRequests = pushFriendRequests;
        this.pushNewBadge = pushNewBadge;
        this.notificationPermission = notificationPermission;
        this.uploadOnWifiOnly = uploadOnWifiOnly;
        this.hasGyroscope = hasGyroscope;
        this.packageName = packageName;
        this.waitingForUploadCount = waitingForUploadCount;
        this.pendingLogFileCount = pendingLogFileCount;
        this.device = device;
        this.nonStartReasons = nonStartReasons;
        this.locationPermission = locationPermission;
        this.sdkConfig = sdkConfig;
        this.events = events;
    }

    @Override
    public String toString() {
        return "DeviceSettingsRequest[push=" + (pushToken != null) + " wifiOnly=" + uploadOnWifiOnly
                + " waiting=" + waitingForUploadCount + " logs=" + pendingLogFileCount
                + " nonStart=" + nonStartReasons + " location=" + locationPermission
                + " events=" + (events == null ? 0 : events.size()) + "]";
    }
}

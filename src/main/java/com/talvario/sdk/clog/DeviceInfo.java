package com.talvario.sdk.clog;

/** Device and app facts written with every log line. */
public class DeviceInfo {
    public final int processId;
    public final String osVersion;
    public final String osBuildVersion;
    public final String osType;
    public final String deviceId;
    public final String appVersion;
    public final String libraryVersion;

    public DeviceInfo(int processId, String osVersion, String osBuildVersion, String osType, String deviceId,
                      String appVersion, String libraryVersion) {
        this.processId = processId;
        this.osVersion = osVersion;
        this.osBuildVersion = osBuildVersion;
        this.osType = osType;
        this.deviceId = deviceId;
        this.appVersion = appVersion;
        this.libraryVersion = libraryVersion;
    }

    @Override
    public String toString() {
        return "DeviceInfo{pid=" + processId + ", os=" + osType + " " + osVersion + " (" + osBuildVersion
                + "), app=" + appVersion + ", library=" + libraryVersion + '}';
    }
}

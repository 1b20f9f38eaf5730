package com.talvario.sdk.types;

/**
 * A tag hardware or firmware version.
 */
public class Version {
    public final short major;
    public final short minor;
    public final short beta;
    public final short appId;

    public Version(short major, short minor, short beta, short appId) {
        this.major = major;
        this.minor = minor;
        this.beta = beta;
        this.appId = appId;
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + beta + "." + appId;
    }
}

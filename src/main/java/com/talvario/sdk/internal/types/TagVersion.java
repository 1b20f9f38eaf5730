package com.talvario.sdk.internal.types;

/** Hardware or firmware version of a tag. */
public class TagVersion {
    public short major;
    public short minor;
    public short beta;

    public TagVersion(short major, short minor, short beta) {
        this.major = major;
        this.minor = minor;
        this.beta = beta;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TagVersion)) return false;
        TagVersion v = (TagVersion) o;
        return major == v.major && minor == v.minor && beta == v.beta;
    }

    @Override
    public int hashCode() {
        return (major * 31 + minor) * 31 + beta;
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + beta;
    }
}

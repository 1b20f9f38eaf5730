package com.talvario.sdk.cms.types;

import java.io.Serializable;

/** One activity type with the confidence (0-100) the recognizer gave it. */
public class DetectedUserActivity implements Serializable {
    public final DetectedActivityType type;
    public final int confidence;

    public DetectedUserActivity(DetectedActivityType type, int confidence) {
        this.type = type;
        this.confidence = confidence;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DetectedUserActivity)) return false;
        DetectedUserActivity a = (DetectedUserActivity) o;
        return type == a.type && confidence == a.confidence;
    }

    @Override
    public int hashCode() {
        return (type == null ? 0 : type.hashCode()) * 31 + confidence;
    }

    @Override
    public String toString() {
        return type + ":" + confidence;
    }
}

package com.talvario.sdk.internal.types;

/** How phone impacts are treated while a tag is in use. */
public enum CrashDetectorSimultaneousCrashesPolicy {
    allow_phone_impacts,
    suppress_phone_impacts,
    tag_impacts_preempt_phone_impacts
}

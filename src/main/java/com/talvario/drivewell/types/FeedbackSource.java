package com.talvario.drivewell.types;

/**
 * Where a contact-us request was opened from.
 */
public enum FeedbackSource {
    FEEDBACK_POPUP,
    TAG_INSTALL,
    TRIAL_EXPIRED
}

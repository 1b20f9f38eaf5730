package com.talvario.drivewell.adapters;

/**
 * A FAQ row: title, icon (resource, or -1 with an icon URL) and the marketing handle of its content.
 */
public class FaqItem {
    public final String title;
    public final int iconResId;
    public final String handle;
    public final String iconUrl;

    public FaqItem(String title, int iconResId, String handle, String iconUrl) {
        this.title = title;
        this.iconResId = iconResId;
        this.handle = handle;
        this.iconUrl = iconUrl;
    }
}

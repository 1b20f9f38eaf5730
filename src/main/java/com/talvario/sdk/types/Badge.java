package com.talvario.sdk.types;

/**
 * A badge the user can earn; achievedUrl is the image shown once achieved.
 */
public class Badge {
    public String id;
    public String title;
    public String summary;
    public String text;
    public String imageUrl;
    public String achievedUrl;
    public boolean achieved;

    public boolean isAchieved() {
        return achieved;
    }
}

package com.talvario.sdk.types;

/**
 * A new profile photo, base64-encoded JPEG.
 */
public class ProfilePhotoRequest {
    public String photo;

    public ProfilePhotoRequest(String photo) {
        this.photo = photo;
    }
}

package com.talvario.sdk.types;

public class ProfilePhotoResponse extends AppServerResponse {
    public String photoUrl;
}

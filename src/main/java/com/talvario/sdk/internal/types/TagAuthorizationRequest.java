package com.talvario.sdk.internal.types;

import android.util.Base64;

/** Asks the server to authorize a tag using the challenge the tag gave. */
public class TagAuthorizationRequest {
    public final String tagMacAddress;
    public final String challenge;

    public TagAuthorizationRequest(String tagMacAddress, byte[] challenge) {
        this.tagMacAddress = tagMacAddress;
        this.challenge = challenge == null ? null : Base64.encodeToString(challenge, Base64.NO_WRAP);
    }

    @Override
    public String toString() {
        return "TagAuthorizationRequest{tagMacAddress=" + tagMacAddress + '}';
    }
}

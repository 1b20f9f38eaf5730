package com.talvario.sdk.internal.types;

import android.util.Base64;

/** A tag session key, kept as base64 with its hash, and decoded. */
public class TagSessionKey {
    public final String key_b64;
    public final String hash_b64;
    public final transient byte[] key;

    public TagSessionKey(String key_b64, String hash_b64) {
        this.key_b64 = key_b64;
        this.hash_b64 = hash_b64;
        this.key = key_b64 == null ? null : Base64.decode(key_b64, Base64.DEFAULT);
    }

    @Override
    public String toString() {
        return "TagSessionKey{hash=" + hash_b64 + '}';
    }
}

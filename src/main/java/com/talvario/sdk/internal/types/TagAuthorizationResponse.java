package com.talvario.sdk.internal.types;

import java.util.List;

/** Server answer to a tag authorization: a session key and instructions to install it. */
public class TagAuthorizationResponse {
    public String sessionKey;
    public String sessionKeyHash;
    public List<TagInstruction> instructions;

    public TagSessionKey getSessionKey() {
        return sessionKey == null ? null : new TagSessionKey(sessionKey, sessionKeyHash);
    }

    @Override
    public String toString() {
        return "TagAuthorizationResponse{sessionKeyHash=" + sessionKeyHash + ", instructions=" + instructions + '}';
    }
}

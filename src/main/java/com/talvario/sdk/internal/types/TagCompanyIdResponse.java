package com.talvario.sdk.internal.types;

/** The company id the server has for a tag. */
public class TagCompanyIdResponse {
    public short tagCompanyId;

    @Override
    public String toString() {
        return "TagCompanyIdResponse{tagCompanyId=" + tagCompanyId + '}';
    }
}

package com.talvario.sdk.internal.types;

/** A register_tag_connection request with the server's answer. */
public class RegisterTagConnection {
    public final TagConnectionRequest request;
    public final TagConnectionResponse response;

    public RegisterTagConnection(TagConnectionRequest request, TagConnectionResponse response) {
        this.request = request;
        this.response = response;
    }

    @Override
    public String toString() {
        return "RegisterTagConnection{request=" + request + ", response=" + response + '}';
    }
}

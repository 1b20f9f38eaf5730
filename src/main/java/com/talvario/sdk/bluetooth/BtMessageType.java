/*
 * Lists the message types of the JSON link, pairs each with the lowercase string used in the type
 * field, and maps such strings back to constants.
 */
package com.talvario.sdk.bluetooth;

public enum BtMessageType {
    BEACON("beacon"),
    CONNECT("connect"),
    CONNECT_DONE("connect_done"),
    DISCOVER("discover"),
    DISCOVER_DONE("discover_done"),
    DISCONNECT("disconnect"),
    KEEPALIVE("keepalive"),
    READ("read"),
    READ_DONE("read_done"),
    WRITE("write"),
    WRITE_DONE("write_done"),
    COMMAND("command"),
    COMMAND_DONE("command_done"),
    INDICATE("indicate"),
    INDICATE_DONE("indicate_done"),
    NOTIFY("notify");
    
    /**
     * String written to and read from the type field, set by the constructor.
     */
    public String value;

    private BtMessageType(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Matches exact, case-sensitive strings, so "Read" is not recognised, and returns null for any
     * value not listed. A null argument makes the string switch throw a NullPointerException.
     */
    public static BtMessageType getTypeFromString(String str) {
        switch (str) {
            case "indicate":
                return INDICATE;
            case "command_done":
                return COMMAND_DONE;
            case "keepalive":
                return KEEPALIVE;
            case "connect_done":
                return CONNECT_DONE;
            case "beacon":
                return BEACON;
            case "read":
                return READ;
            case "discover":
                return DISCOVER;
            case "write":
                return WRITE;
            case "disconnect":
                return DISCONNECT;
            case "write_done":
                return WRITE_DONE;
            case "command":
                return COMMAND;
            case "connect":
                return CONNECT;
            case "notify":
                return NOTIFY;
            case "discover_done":
                return DISCOVER_DONE;
            case "read_done":
                return READ_DONE;
            case "indicate_done":
                return INDICATE_DONE;
            default:
                return null;
        }
    }
}

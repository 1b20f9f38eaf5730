package com.talvario.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * A named command with string arguments, as received in a push message.
 */
public class RemoteAction {
    public final String name;
    public final Map<String, String> arguments;

    public RemoteAction(String name, Map<String, String> arguments) {
        this.name = name;
        this.arguments = arguments != null ? arguments : new HashMap<String, String>();
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getArguments() {
        return arguments;
    }

    @Override
    public String toString() {
        return "RemoteAction{" + name + " " + arguments + "}";
    }
}

/*
 * A mutable boolean box that stays false until setValue or a direct write changes it.
 */
package com.talvario.sdk;

public class FlagHolder {
    public boolean value = false;

    public void setValue(boolean value) {
        this.value = value;
    }

    public boolean getValue() {
        return this.value;
    }
}

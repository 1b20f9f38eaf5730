/*
 * A checked exception that carries a delay value with its message; toString shows the message
 * followed by that delay.
 */
package com.talvario.sdk.cms.types;

public class CmtWaitException extends Exception {
    public static final long serialVersionUID = 4328733L;
    public final long delay;

    public CmtWaitException(String s, long delay) {
        super(s);
        this.delay = delay;
    }

    public long getDelay() {
        return delay;
    }

    @Override
    public String toString() {
        return getMessage() + " delay=" + delay;
    }
}

package com.talvario.drivewell.util;

/**
 * Small functional helpers.
 */
public class RX {
    /**
     * Supplies a value when asked.
     */
    public interface Producer<T> {
        T get();
    }
}

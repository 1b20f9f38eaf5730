package com.talvario.sdk.types;

/**
 * Current and best streak, posted on the bus.
 */
public class MyStreaks {
    public final int current;
    public final int best;

    public MyStreaks(int current, int best) {
        this.current = current;
        this.best = best;
    }
}

/*
 * Keeps locations in insertion order in a deque and trims its head by timestamp. add ignores nulls
 * and any entry whose ts equals the last entry's, then prunes. Every read method prunes first, so
 * callers see only entries within WINDOW of Clock.now(). ts, WINDOW and Clock.now() must therefore
 * use the same unit.
 */
package com.talvario.sdk.internal.types;

import com.talvario.sdk.CLog;
import com.talvario.sdk.Clock;
import com.talvario.sdk.tuple.Location;

import app.text.TextHelper;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

/**
 * Ordered container of locations that drops entries older than a time window.
 */
public class Locations {
    public static final String TAG = "Locations";
    public final long WINDOW;
    public final Deque<Location> mLoc;

    public Locations(long window) {
        mLoc = new ArrayDeque<>();
        WINDOW = window;
    }

    public void add(Location loc) {
        if (loc == null) {
            return;
        }

        // Only the last entry is compared, so a repeat of an older timestamp is still added.
        if (mLoc.size() > 0 && loc.ts == mLoc.getLast().ts) {
            TextHelper.logVerboseObject("Ignoring duplicate location ", loc, TAG);
            return;
        }

        TextHelper.logVerboseObject("add ", loc, TAG);
        mLoc.addLast(loc);
        prune();
    }

    public void clear() {
        mLoc.clear();
    }

    /**
     * Returns the live deque rather than a copy, so changes made through it affect this container.
     */
    public Deque<Location> get() {
        prune();
        return mLoc;
    }

    /**
     * Throws NoSuchElementException when nothing survives pruning; getLast does the same.
     */
    public Location getFirst() {
        prune();
        return mLoc.getFirst();
    }

    public Location getLast() {
        prune();
        return mLoc.getLast();
    }

    public void prune() {
        int nPrune = 0;
        int nOld = mLoc.size();
        // Example: now 10000 and WINDOW 3000 give 7000, so entries at 6000, 6999, 7000 and 8000
        // lose the first two.
        long oldestTs = Clock.now() - WINDOW;

        for (Iterator<Location> it = mLoc.iterator(); it.hasNext(); ) {
            Location loc = it.next();
            if (loc.ts < oldestTs) {
                it.remove();
                nPrune++;
            } else {
                // Stops at the first fresh entry, which assumes timestamps rise along the deque; a
                // stale entry behind a fresher one is kept.
                break;
            }
        }

        if (nPrune != 0) {
            int nNew = mLoc.size();
            CLog.v(TAG, TextHelper.buildWithInt("prune: ", nOld, "->").append(nNew).toString());
        }
    }

    public int size() {
        prune();
        return mLoc.size();
    }

}

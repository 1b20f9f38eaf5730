package com.talvario.sdk;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A unit of work handed to the trip detector. Ids count up from 0 per process; finish() runs
 * onFinished once the job is done.
 */
public abstract class DispatchJob {
    private static final AtomicInteger nextId = new AtomicInteger(0);
    public final int id = nextId.getAndIncrement();

    public void finish() {
        onFinished();
    }

    public abstract void onFinished();
}

/*
 * Holds the authorizer, tag access, vehicle id and previous tag MAC that SetTagResponseObserver
 * captured once the activation writes finished. When the handler runs it, it starts a new thread
 * running DelayedActivationRunner, which checks authorization and activation.
 */
package com.talvario.sdk;

public class RestoreActivationTask implements Runnable {
    public final SetTagResponseObserver outer;
    public final TagAuthorizer authorizer;
    public final TagSynchronousAccess access;
    public final Long vehicleId;
    public final String linkTagMac;

    public RestoreActivationTask(SetTagResponseObserver outer, TagAuthorizer authorizer, TagSynchronousAccess access, Long vehicleId, String linkTagMac) {
        this.outer = outer;
        this.authorizer = authorizer;
        this.access = access;
        this.vehicleId = vehicleId;
        this.linkTagMac = linkTagMac;
    }

    @Override
    public void run() {
        // run on a separate thread
        Thread t = new Thread(new DelayedActivationRunner(this));
        t.start();
    }
}

/*
 * Runs on the thread RestoreActivationTask starts and hands that task's captured values to
 * VehicleTagLinker.checkAuthorizeCompleteStatic.
 */
package com.talvario.sdk;

public class DelayedActivationRunner implements Runnable {
    public final RestoreActivationTask task;

    public DelayedActivationRunner(RestoreActivationTask outer) {
        this.task = outer;
    }

    @Override
    public void run() {
        VehicleTagLinker.checkAuthorizeCompleteStatic(task.outer.owner, task.authorizer, task.access, task.vehicleId, task.linkTagMac);
    }
}

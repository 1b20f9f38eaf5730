/*
 * Drives registration of one scanner and its BtScan5Callback, turning the scanner's asynchronous
 * setup callbacks into blocking start and stop calls that wait on a latch. A tri-state registered
 * flag, read and written under the object's lock, decides what each call does. Null means never
 * started, or unknown after a failed unregister; false means not registered; true means
 * registered. start also re-registers an already registered scanner when the callback reports a
 * failure and its back-off has run out. Subclasses supply only the scan type and a log name.
 */
package com.talvario.sdk;

import com.talvario.sdk.util.ConcurrentUtils;

import app.text.TextHelper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public abstract class BtScanRegistrar {

    public final BtScan5Callback callback;
    public final BtScanner scanner;
    public Boolean registered = null;

    public BtScanRegistrar(BtScan5Callback callback, BtScanner scanner) {
        this.callback = callback;
        this.scanner = scanner;
    }

    public abstract BtScanType getScanType();

    public abstract String getRegistrarName();

    @Override
    public String toString() {
        final StringBuilder sb = TextHelper.newBuilder("BtScanRegistrar{");
        sb.append(getScanType());
        sb.append("}");
        return sb.toString();
    }

    public BtScan5Callback getCallback() {
        return callback;
    }

    private synchronized void setRegistered(final Boolean registered) {
        this.registered = registered;
    }

    private synchronized Boolean getRegistered() {
        return registered;
    }

    public void start(final int scanId) throws InterruptedException {
        final Boolean isRegistered = getRegistered();
        // Registers when the flag is null or false, or when it is true but the callback has failed
        // and isRestartDue allows a retry. For example, a registered, failed scanner 30 s after
        // its last restart with restartCount 0 falls through to the middle branch instead.
        if (isRegistered == null || !isRegistered ||
                (callback.isScanFailed() && callback.isRestartDue())) {
            final CountDownLatch registrationLatch = new CountDownLatch(1);
            scanner.startScan(scanId, new BtScanSetupCallback() {
                @Override
                public void onFailure(Exception e) {
                    CLog.w(getRegistrarName(), scanId + "start: failed to register " + (e != null ? e.getMessage() : ""), null);
                    setRegistered(false);
                    registrationLatch.countDown();

                }

                @Override
                public void onSuccess() {
                    // The log reads isScanFailed before recordRestart clears it, so this order
                    // keeps the failure note in the message.
                    CLog.i(getRegistrarName(), null, scanId
                            + " start: registered "
                            + scanner.scanType + " "
                            + (callback.isScanFailed()
                            ? " due to previous failure"
                            : ""), null);
                    // Counts the restart, which lengthens the wait isRestartDue requires before
                    // the next one.
                    callback.recordRestart();
                    setRegistered(true);
                    registrationLatch.countDown();
                }
            });
            // Waits for either setup callback, passing 30 seconds as the limit; afterwards the
            // flag holds whatever that callback set.
            ConcurrentUtils.timedAwait(registrationLatch, getRegistrarName(), "start", 30, TimeUnit.SECONDS,  false);
        } else if (callback.isScanFailed() && !callback.isRestartDue()) {
            CLog.di(getRegistrarName(), "start", "cannot reregister yet", null);
        } else { //registered != null && registered == true
            CLog.di(getRegistrarName(), "start", TextHelper.newBuilder("already registered ").append(scanner.scanType).toString(), null);
        }
    }

    public void notifyScanFailed() {
        scanner.notifyScanFailed();
    }

    public void stop(final int scanId, final boolean hasPermissions) throws InterruptedException {
        // Without scan permissions no scan can be registered, so the flag is set to false without
        // calling the scanner.
        if (!hasPermissions) {
            //No permissions means no registration
            CLog.v(getRegistrarName(), scanId + "stop: no permissions " + scanner.scanType);
            setRegistered(false);
            return;
        }
        final Boolean isRegistered = getRegistered();
        if (isRegistered == null) {
            //Never started: set to not registered
            CLog.v(getRegistrarName(), scanId + " stop: never started " + scanner.scanType);
            setRegistered(false);
        } else if (isRegistered) {
            final CountDownLatch unregistrationLatch = new CountDownLatch(1);
            scanner.stopScan(scanId, new BtScanSetupCallback() {
                @Override
                public void onFailure(Exception e) {
                    CLog.w(getRegistrarName(), scanId + " stop: failed to unregister " + (e != null ? e.getMessage() : ""), null);
                    // A failed unregister leaves the state unknown: the next start registers
                    // again, and the next stop takes the never-started branch.
                    setRegistered(null);
                    unregistrationLatch.countDown();
                }

                @Override
                public void onSuccess() {
                    setRegistered(false);
                    CLog.i(getRegistrarName(), null, scanId + " stop: unregistered " + scanner.scanType, null);
                    unregistrationLatch.countDown();
                }
            });
            ConcurrentUtils.timedAwait(unregistrationLatch,getRegistrarName(),"stop",30,TimeUnit.SECONDS, false);
        } else {
            CLog.v(getRegistrarName(), scanId + " stop: already unregistered " + scanner.scanType);
        }
    }
}

/*
 * Chains a logging step in front of the process-wide uncaught-exception handler. The static fields
 * hold the state that install() shares with every crash. sInstalled makes repeated install() calls
 * do nothing, and sDefaultUEH remembers the handler that was current when install() first ran.
 * Only crashes that happen after install() pass through this class.
 */
package com.talvario.sdk.util;

import com.talvario.sdk.CLog;

import app.text.TextHelper;

import java.io.PrintWriter;
import java.io.StringWriter;

/*
 * A catchall handler for uncaught exceptions.
 * This logs the thread name and exception and then
 * calls the default UncaughtExceptionHandler (if one
 * is set). If one isn't set then this just logs this as
 * an error & waits 5s before exit.
 */
public final class CMTUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    public static final String TAG = "CMTUncaughtExHandler";
    public static Thread.UncaughtExceptionHandler sDefaultUEH;
    public static boolean sInstalled;

    public static synchronized void install() {
        if (!sInstalled) {
            CLog.i(TAG, null, "installing handler", null);
            // Saves the earlier handler before replacing it, so forwarding reaches that handler
            // and not this instance again.
            sDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new CMTUncaughtExceptionHandler());
            sInstalled = true;
        }
    }

    public CMTUncaughtExceptionHandler() {
        CLog.v(TAG, "ctor");
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // A null thread or throwable still yields a log line, with the missing part left empty.
        String tName = (t != null) ? t.getName() : "";
        String exStr = "";
        if (e != null) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            exStr = TextHelper.appendSuffix(TextHelper.appendThrowableMessage(e, new StringBuilder(" ex.message = ")), " stack =")
                                .append(sw.toString())
                    .toString();
        }
        StringBuilder sb = new StringBuilder();
        String s = TextHelper.concatThree("Thread name = ", tName, exStr);

        // Copies the text in 1000-character slices back into one builder. For example, a
        // 2500-character string gives nlines = 2 and slices 0-1000, 1000-2000 and 2000-2500. A
        // length of exactly 2000 gives a final empty slice, 2000-2000.
        int linemax = 1000;
        int nlines = s.length() / linemax;
        for (int i = 0; i <= nlines; i++) {
            int x1 = i * linemax;
            int x2 = (i + 1) * linemax;
            if (x2 > s.length()) {
                x2 = s.length();
            }
            sb.append(s.substring(x1, x2));
        }
        CLog.e(TAG, sb.toString());
        // When an earlier handler exists it decides what happens to the process. Otherwise the
        // sleep below gives the error log time to be written before exit.
        if (sDefaultUEH != null) {
            CLog.v(TAG, "Calling default Exception Handler");
            sDefaultUEH.uncaughtException(t, e);
        } else {
            CLog.v(TAG, "No default Exception Handler. Exiting...");

            try {
                // shutdown after a 5s pause
                Thread.sleep(5000);
            } catch (InterruptedException ie) {
                // ignore
            }

            System.exit(1);
        }
    }

}

/*
 * Wraps Android's Log in static helpers that format text and write it under one shared tag; each
 * public method calls logMessage, which drops everything while enabled is false, and debug also
 * needs setVerbose(true).
 */
package app.logging;

import android.util.Log;

import config.LogTag;

public abstract class Logger {

    private static volatile boolean enabled = true;

    public static void debug(String message, Object... args) {
        // verbose starts false, so debug output stays silent until setVerbose(true).
        if (!verbose) return;
        logMessage(Log.DEBUG, null, message, args);
    }

    public static void wtf(Throwable e) {
        logMessage(Log.ERROR, e, null);
    }

    public static void info(String message, Object... args) {
        logMessage(Log.INFO, null, message, args);
    }

    private static void logMessage(int level, Throwable e, String message, Object... args) {
        if (!enabled) return;

        // Without args the message is not formatted, so % characters print as written.
        if (args.length > 0)
            message = String.format(message, args);

        if (e != null) {
            // wtf passes no message, so the exception's own message heads the stack trace.
            if (message == null)
                message = e.getMessage();

            message = String.format("%1$s\n%2$s", message, Log.getStackTraceString(e));
        }

        Log.println(level, LogTag.tag, message);
    }

    private static volatile boolean verbose;

    public static void warn(String message, Object... args) {
        logMessage(Log.WARN, null, message, args);
    }

    public static void setVerbose(boolean val) {
        verbose = val;
    }
}

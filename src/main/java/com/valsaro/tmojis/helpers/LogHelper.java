package com.valsaro.tmojis.helpers;

import app.logging.Logger;

/**
 * Logging entry point of the app; every call is handed on to Logger, which writes under
 * LogTag.tag and names the calling class first.
 */
public abstract class LogHelper {

    public static void log(Class<?> cls, String message) {
        Logger.debug("%s: %s", cls.getSimpleName(), message);
    }

    public static void logInfo(Class<?> cls, String message) {
        Logger.info("%s: %s", cls.getSimpleName(), message);
    }

    public static void logWarning(Class<?> cls, String message) {
        Logger.warn("%s: %s", cls.getSimpleName(), message);
    }

    public static void logError(Class<?> cls, String message) {
        Logger.wtf(new Exception(cls.getSimpleName() + ": " + message));
    }

    public static void logError(Class<?> cls, String message, Throwable t) {
        Logger.wtf(new Exception(cls.getSimpleName() + ": " + message, t));
    }

    public static void logException(Class<?> cls, String method, Throwable e) {
        Logger.wtf(new Exception(cls.getSimpleName() + "." + method, e));
    }
}

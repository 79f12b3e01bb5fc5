package com.bosch.myspin.keyboardlib.utils;

import android.util.Log;

import androidx.annotation.NonNull;

/**
 * The KeyboardLogger manager.
 * It holds the current keyboard logger instance and forwards the static log calls to it.
 */
public final class KbLogger {

    /**
     * Default logger writes to Android logcat. All static calls go through this one field until
     * setKeyboardLogger replaces it.
     */
    private static KeyboardLogger logger = new AndroidKeyboardLogger();

    /**
     * Forwards each level to android.util.Log under one fixed tag, so every message of this module
     * shares that tag.
     */
    private static class AndroidKeyboardLogger implements KeyboardLogger {

        // Log tag for the current module
        private static final String TAG = "KEYBOARD";

        @Override
        public void logDebug(final String msg) {
            Log.d(TAG, msg);
        }

        @Override
        public void logError(final String msg) {
            Log.e(TAG, msg);
        }

        @Override
        public void logInfo(final String msg) {
            Log.i(TAG, msg);
        }

        @Override
        public void logWarning(final String msg) {
            Log.w(TAG, msg);
        }

        @Override
        public void logDebug(final String msg, final Throwable t) {
            Log.d(TAG, msg, t);
        }

        @Override
        public void logError(final String msg, final Throwable t) {
            Log.e(TAG, msg, t);
        }

        @Override
        public void logInfo(final String msg, final Throwable t) {
            Log.i(TAG, msg, t);
        }

        @Override
        public void logWarning(final String msg, final Throwable t) {
            Log.w(TAG, msg, t);
        }

    }

    /**
     * Logs an information on the active keyboard logger.
     */
    private static void logActiveLoggerInfo() {
        // Sent through the logger that was just installed, so its first message names its own
        // class.
        logger.logDebug("KeyboardLib:KeyboardKeyboardLogger info: " + logger.getClass().getName());
    }

    /**
     * Allows to log a debug message using active keyboard logger instance.
     *
     * @param msg The debug message.
     */
    public static void logDebug(final String msg) {
        logger.logDebug(msg);
    }

    /**
     * Allows to log an error message using active keyboard logger instance.
     *
     * @param msg The error message.
     */
    public static void logError(final String msg) {
        logger.logError(msg);
    }

    /**
     * Allows to log an information message using active keyboard logger instance.
     *
     * @param msg The information message.
     */
    public static void logInfo(final String msg) {
        logger.logInfo(msg);
    }

    /**
     * Allows to log a warning message using active keyboard logger instance.
     *
     * @param msg The warning message.
     */
    public static void logWarning(final String msg) {
        logger.logWarning(msg);
    }

    /**
     * A setter to override the internal keyboard logger instance.
     *
     * @param keyboardLogger New keyboard logger instance.
     */
    public static void setKeyboardLogger(@NonNull final KeyboardLogger keyboardLogger) {
        // Every later static call goes to the new logger. Messages already written stay with the
        // previous one.
        logger = keyboardLogger;
        // Must follow the assignment so the message reports the new logger. A null argument makes
        // this call throw NullPointerException, because it calls through the field.
        logActiveLoggerInfo();
    }

    /**
     * Allows to log a debug message using active keyboard logger instance.
     *
     * @param msg The debug message.
     * @param t which should be logged.
     */
    public static void logDebug(final String msg, final Throwable t) {
        logger.logDebug(msg, t);
    }

    /**
     * Allows to log an error message using active keyboard logger instance.
     *
     * @param msg The error message.
     * @param t which should be logged.
     */
    public static void logError(final String msg, final Throwable t) {
        logger.logError(msg, t);
    }

    /**
     * Allows to log an information message using active keyboard logger instance.
     *
     * @param msg The information message.
     * @param t which should be logged.
     */
    public static void logInfo(final String msg, final Throwable t) {
        logger.logInfo(msg, t);
    }

    /**
     * Allows to log a warning message using active keyboard logger instance.
     *
     * @param msg The warning message.
     * @param t which should be logged.
     */
    public static void logWarning(final String msg, final Throwable t) {
        logger.logWarning(msg, t);
    }

}

/*
 * Adapts the keyboard library's logging interface onto the SDK Logger. Each of the eight methods
 * forwards its message, and its throwable where one is given, to the Logger call of the same
 * level.
 */
package com.bosch.myspin.serversdk;

import com.bosch.myspin.keyboardlib.utils.KeyboardLogger;
import com.bosch.myspin.serversdk.utils.Logger;

/**
 * The implementation of the {@link KeyboardLogger}.<br>
 * Routes all log messages through the central SDK logger.
 */
final class KeyboardLogBridge implements KeyboardLogger {

    /**
     * Every forwarded call is tagged with this one fixed component, never one chosen per message.
     */
    private static final Logger.LogComponent logComponent = Logger.LogComponent.Keyboard;

    @Override
    public final void logDebug(final String message) {
        Logger.logDebug(logComponent, message);
    }

    @Override
    public final void logError(final String message) {
        Logger.logError(logComponent, message);
    }

    @Override
    public final void logInfo(final String message) {
        Logger.logInfo(logComponent, message);
    }

    @Override
    public final void logWarning(final String message) {
        Logger.logWarning(logComponent, message);
    }

    /**
     * The throwable overloads pass the exception on unchanged next to the message, leaving its
     * formatting to Logger.
     */
    @Override
    public final void logDebug(final String message, final Throwable e) {
        Logger.logDebug(logComponent, message, e);
    }

    @Override
    public final void logError(final String message, final Throwable e) {
        Logger.logError(logComponent, message, e);
    }

    @Override
    public final void logInfo(final String message, final Throwable e) {
        Logger.logInfo(logComponent, message, e);
    }

    @Override
    public final void logWarning(final String message, final Throwable e) {
        Logger.logWarning(logComponent, message, e);
    }

}

/*
 * Callbacks that a log sink implements to receive entries from MCSLogger: tagged, tagged with a
 * throwable, or untagged.
 */
package com.solrelio.wrapped.mcs.logger;

public interface IMCSLogHandler 
{
    void log(MCSLogger.ELogType type, String tag, String message);
    void logWithThrowable(MCSLogger.ELogType type, String tag, String message, Throwable t);
    void logMessage(MCSLogger.ELogType type, String message);
}

/*
 * A log handler that routes tagged calls through logMessage, which prints the current epoch
 * milliseconds, two spaces and the text. The log type and any throwable are dropped.
 */
package com.solrelio.wrapped.mcs.utils;

import com.solrelio.wrapped.mcs.logger.IMCSLogHandler;
import com.solrelio.wrapped.mcs.logger.MCSLogger;

public class LogHandlerSystemOut implements IMCSLogHandler{

	@Override
	public void log(MCSLogger.ELogType logType, String tag, String message) {
		logMessage(logType, tag + ": " + message);
	}

	@Override
	public void logWithThrowable(MCSLogger.ELogType logType, String tag, String message,
			Throwable tr) {
		logMessage(logType, tag + ": " + message);
	}

	@Override
	public void logMessage(MCSLogger.ELogType logType, String message) {
		System.out.println(System.currentTimeMillis() + "  " + message);
		
	}
}

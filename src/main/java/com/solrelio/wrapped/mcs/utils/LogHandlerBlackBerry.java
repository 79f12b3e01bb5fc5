/*
 * A log handler that prints each message to standard output after a row of equals signs, followed
 * by the tag and a colon when a tag is given. The log type and any throwable are not printed.
 */
package com.solrelio.wrapped.mcs.utils;

import com.solrelio.wrapped.mcs.logger.IMCSLogHandler;
import com.solrelio.wrapped.mcs.logger.MCSLogger;

public class LogHandlerBlackBerry implements IMCSLogHandler{

	@Override
	public void log(MCSLogger.ELogType logType, String tag, String message) {
		System.out.println("===================  " + tag + ": " + message);
	}

	@Override
	public void logWithThrowable(MCSLogger.ELogType logType, String tag, String message,
			Throwable tr) {
		System.out.println("===================  " + tag + ": " + message);
	}

	@Override
	public void logMessage(MCSLogger.ELogType logType, String message) {
		System.out.println("===================  " + message);
	}
}

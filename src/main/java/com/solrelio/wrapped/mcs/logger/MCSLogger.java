/*
 * Routes log calls to at most five registered handlers, filtered by a bitmask of enabled levels.
 * Each entry point replaces null arguments with defaults, checks the level against logMask, builds
 * the final text, and then calls every non-null handler slot while holding the MCSLogger class
 * monitor. addHandler and removeHandler are synchronized static methods, so they take that same
 * monitor and cannot change the slot array while a dispatch loop walks it. A handler that throws
 * an Exception is skipped, and the remaining handlers still receive the entry.
 */
package com.solrelio.wrapped.mcs.logger;

import java.io.PrintWriter;
import java.io.StringWriter;

public class MCSLogger 
{
	/**
	 * Each level is a distinct power of two, so a set of levels fits in one int mask, and getLevel
	 * returns that bit.
	 */
	public enum ELogType
	{
		eError(1),
		eWarning(2),
		eInfo(4),
		eDebug(8);
		
		final int level; 
		
		ELogType(int level)
		{
			this.level = level;
		}
		
		public int getLevel()
		{
			return this.level;
		}
		
	}
	
	public static final ELogType errorLevel = ELogType.eError;
	public static final ELogType warningLevel = ELogType.eWarning;
	public static final ELogType infoLevel = ELogType.eInfo;
	public static final ELogType debugLevel = ELogType.eDebug;
	public static final ELogType ERROR = ELogType.eError;
	
	/**
	 * This is 1|2|4|8 = 15, so every level passes the mask check by default.
	 */
	public static final int enabledMask = errorLevel.getLevel()|warningLevel.getLevel()|infoLevel.getLevel()|debugLevel.getLevel();
	
	private final static int maxLoggersCount = 5;
    private static IMCSLogHandler [] handlers = new IMCSLogHandler [maxLoggersCount];
    /**
     * This is one past the highest occupied slot, not the number of handlers, so slots below it
     * can be null holes left by removeHandler; that is why every dispatch loop checks for null.
     */
    private static int handlerCount = 0;
    private static int logMask = enabledMask;
    
    public static int getLogMask()
    {
    	return logMask;
    }
    
    /**
     * A null type becomes eError here, whereas logFormatted and logMessage default to eInfo. A
     * null tag or message becomes the "< NULL >" placeholder, and the throwable is passed on as
     * given, which can be null.
     */
    public static void logWithThrowable(ELogType type, String tag, String message, Throwable t)
    {
    	if (type == null)
    	{
    		type = ELogType.eError;
    	}
    	if (message == null)
    	{
    		message = "< NULL >";
    	}
    	if (tag == null)
    	{
    		tag = "< NULL >";
    	}
    	if ((logMask & type.getLevel()) != 0)
    	{
    		// Java monitors are re-entrant, so a handler that logs through MCSLogger from inside
    		// this loop, as LoggerFile does on a write error, runs the nested dispatch on the same
    		// thread without blocking.
    		synchronized (MCSLogger.class) 
			{
				for (int i = 0; i < handlerCount; i++) 
		    	{
		    		IMCSLogHandler handler = handlers[i];
		    		if (handler != null)
		    		{
		    			try
						{
		    				handler.logWithThrowable(type, tag, message, t);
						}
						catch (Exception e) 
						{
							// catch all unhandled exceptions, so the program won't crash
						}
		    		}
		    	}
			}
    	}
    }
    
    public static void logFormatted(ELogType type, String tag, String format, Object ... args)
    {
    	if (type == null)
    	{
    		type = ELogType.eInfo;
    	}
    	if (format == null)
    	{
    		format = "< NULL >";
    	}
    	if (tag == null)
    	{
    		tag = "< NULL >";
    	}
    	if ((logMask & type.getLevel()) != 0)
    	{
    		// The text goes through String.format only when arguments are given, so log("T",
    		// "100%") passes "100%" through unchanged.
    		String message = format;
    		if (args.length > 0)
    		{
    			message = String.format(format, args);
    		}
    		synchronized (MCSLogger.class) 
			{
				for (int i = 0; i < handlerCount; i++) 
		    	{
		    		IMCSLogHandler handler = handlers[i];
		    		if (handler != null)
		    		{
		    			try
						{
		    				handler.log(type, tag, message);
						}
						catch (Exception e) 
						{
							// catch all unhandled exceptions, so the program won't crash
						}
		    		}
		    	}
			}
    	}
    }
    
    /**
     * Works like logFormatted but carries no tag; handlers receive only the level and the text,
     * through their logMessage.
     */
    public static void logMessage(ELogType type, String format, Object ... args)
    {
    	if (type == null)
    	{
    		type = ELogType.eInfo;
    	}
    	if (format == null)
    	{
    		format = "< NULL >";
    	}
    	if ((logMask & type.getLevel()) != 0)
    	{
    		String message = format;
    		if (args.length > 0)
    		{
    			message = String.format(format, args);
    		}
    		synchronized (MCSLogger.class) 
			{
				for (int i = 0; i < handlerCount; i++) 
		    	{
		    		IMCSLogHandler handler = handlers[i];
		    		if (handler != null)
		    		{
		    			try
						{
		    				handler.logMessage(type, message);
						}
						catch (Exception e) 
						{
							// catch all unhandled exceptions, so the program won't crash
						}
		    		}
		    	}
			}
    	}
    }
    
    public static void log(ELogType type, String tag, String message)
    {
    	logFormatted(type, tag, message);
    }

    public static void log(String tag, String message)
    {
    	logFormatted(null, tag, message);
    }

    public static void logInfoText(String tag, String message)
    {
    	logFormatted(ELogType.eInfo, tag, message);
    }

    public static void printStackTrace(Throwable exception)
    {
    	logException(exception);
    }

    public static void logError(String tag, String message, Throwable t)
    {
    	logWithThrowable(null, tag, message, t);
    }
 
    public static void logInfo(String tag, String format, Object ... args)
    {
    	logFormatted(null, tag, format, args);
    }
    
    public static void logInfoFormat(String format, Object ... args)
    {
    	logFormatted(null, null, format, args);
    }
    
    /**
     * Always logs at eError and does nothing for a null exception. Handlers get the message in the
     * tag position and the full printed trace as the message, so logException("LoggerFile", e)
     * reaches each handler as log(eError, "LoggerFile", trace).
     */
    public static void logException(String message, Throwable exception)
    {
    	ELogType type = ELogType.eError;
    	if (exception == null)
    	{
    		return;
    	}
    	if (message == null)
    	{
    		message = "Exception";
    	}
    	if ((logMask & type.getLevel()) != 0)
    	{
    		StringWriter writer = new StringWriter();
    		exception.printStackTrace(new PrintWriter(writer));
    		String trace = writer.toString();
    		synchronized (MCSLogger.class) 
			{
				for (int i = 0; i < handlerCount; i++) 
		    	{
		    		IMCSLogHandler handler = handlers[i];
		    		if (handler != null)
		    		{
		    			try
						{
		    				handler.log(type, message, trace);
						}
						catch (Exception e) 
						{
							// catch all unhandled exceptions, so the program won't crash
						}
		    		}
		    	}
			}
    	}
    }
    
    public static void logException(Throwable exception)
    {
    	logException(null, exception);
    }
    
    /**
     * Handlers are compared by reference, so adding the same object twice keeps only one slot.
     * When all five slots are full, the new handler is dropped without notice. For example, with
     * slots [A, null, C] and handlerCount 3, adding D fills slot 1 and the count stays 3.
     */
    public synchronized static void addHandler(IMCSLogHandler handler)
    {
    	int i = 0;
    	int free = maxLoggersCount;
    	// The scan checks every slot for the handler, and a new handler fills the lowest hole left by
    	// removeHandler.
    	for (i = 0; i < maxLoggersCount; i++) 
    	{
    		if (handlers[i] == handler)
    		{
    			return;				// already in the list
    		}
    		else if (handlers[i] == null && free == maxLoggersCount)
    		{
    			free = i;
    		}
		}
    	i = free;
    	
    	// check if we can find an empty slot
    	if (i < maxLoggersCount)
    	{
    		// add the new logger
    		handlers[i] = handler;
    		// update the count
    		if (handlerCount < i + 1)
    		{
    			// The count grows only when the chosen slot is at or past the end; for example,
    			// filling slot 3 of [A, B, C] moves it from 3 to 4.
    			handlerCount = i + 1;	 
    		}
    	}
    }
    
    /**
     * Only the first matching slot is cleared, and the count shrinks by one only when that slot
     * was the last one in range, without skipping back over holes. For example, removing C from
     * [A, null, C] with count 3 leaves count 2 and slot 1 still null. A handler that is not in the
     * array leaves everything unchanged.
     */
    public synchronized static void removeHandler(IMCSLogHandler handler)
    {
    	 for (int i = 0; i < maxLoggersCount; i++) 
    	 {
			if (handlers[i] == handler)
			{
				handlers[i] = null;
				// if the removed handler was the last one in the list,
				// move the count back
				if (handlerCount == i+ 1)
				{
					handlerCount--;
				}
				break;
			}
		}
    }
}

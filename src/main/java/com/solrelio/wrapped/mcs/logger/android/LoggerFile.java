/*
 * Appends each entry to stream as one tab-separated line: Date.toString(), the tag, the level name
 * and the message, plus the throwable's localized message for logWithThrowable, ending in a
 * newline. Nothing is written while stream is null.
 */
package com.solrelio.wrapped.mcs.logger.android;

import com.solrelio.wrapped.mcs.logger.IMCSLogHandler;
import com.solrelio.wrapped.mcs.logger.MCSLogger;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class LoggerFile implements IMCSLogHandler
{
    FileOutputStream stream;

	@Override
	public void log(MCSLogger.ELogType type, String tag, String message) 
	{
	    if (stream != null)
	    {
	        String str = new Date().toString() + "\t" + tag + "\t" + type.name() + "\t" + message + "\n";
	        // getBytes encodes with the platform default charset.
	        byte [] buf = str.getBytes();
	        
	        try 
	        {
                stream.write(buf, 0, buf.length);
            } 
	        catch (IOException e) 
	        {
                // The error goes back through MCSLogger to every handler, this one included, under
                // the tag "LoggerFile" with the stack trace as the message.
                MCSLogger.logException("LoggerFile", e);
            }
	    }
	}

    @Override
    public void logWithThrowable(MCSLogger.ELogType type, String tag, String message, Throwable t) 
    {
        if (stream != null)
        {
            String str = new Date().toString() + "\t" + tag + "\t" + type.name() + "\t" + message + "\t" + t.getLocalizedMessage() + "\n";
            byte [] buf = str.getBytes();
            
            try 
            {
                stream.write(buf, 0, buf.length);
            } 
            catch (IOException e) 
            {
                MCSLogger.logException("LoggerFile", e);
            }
        }
    }

    @Override
    public void logMessage(MCSLogger.ELogType type, String message) 
    {
        // Uses "LoggerFile" as the tag, since logMessage carries none.
        log(type, "LoggerFile", message);        
    }
}

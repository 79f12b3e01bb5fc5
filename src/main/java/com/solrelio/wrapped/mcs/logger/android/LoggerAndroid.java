/*
 * Forwards each entry to android.util.Log, picking Log.e, Log.w, Log.i or Log.d from the ELogType.
 * logMessage has no tag of its own, so it uses the fixed tag "LoggerAndroid".
 */
package com.solrelio.wrapped.mcs.logger.android;

import android.util.Log;

import com.solrelio.wrapped.mcs.logger.IMCSLogHandler;
import com.solrelio.wrapped.mcs.logger.MCSLogger;

public class LoggerAndroid implements IMCSLogHandler
{
	@Override
	public void log(MCSLogger.ELogType type, String tag, String message) 
	{
		// A switch on a null enum throws NullPointerException, but MCSLogger replaces a null type
		// before it calls any handler.
		switch (type) 
		{
			case eError:
				Log.e(tag, message);
				break;
				
			case eWarning:
				Log.w(tag, message);
				break;
				
			case eInfo:
				Log.i(tag, message);
				break;
	
			case eDebug:
				Log.d(tag, message);
				break;
	
			default:
				break;
		}
	}
	
	@Override
	public void logWithThrowable(MCSLogger.ELogType type, String tag, String message, Throwable t) 
	{
		switch (type) 
		{
			case eError:
				// The Log overloads that take a Throwable add its stack trace to the entry.
				Log.e(tag, message, t);
				break;
				
			case eWarning:
				Log.w(tag, message, t);
				break;
				
			case eInfo:
				Log.i(tag, message, t);
				break;
	
			case eDebug:
				Log.d(tag, message, t);
				break;
	
			default:
				break;
		}
	}

    @Override
    public void logMessage(MCSLogger.ELogType type, String message) 
    {
        switch (type) 
        {
            case eError:
                Log.e("LoggerAndroid", message);
                break;
                
            case eWarning:
                Log.w("LoggerAndroid", message);
                break;
                
            case eInfo:
                Log.i("LoggerAndroid", message);
                break;
    
            case eDebug:
                Log.d("LoggerAndroid", message);
                break;
    
            default:
                break;
        }
    }
}

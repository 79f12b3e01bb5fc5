package com.solrelio.wrapped.mcs.common;

import com.solrelio.wrapped.mcs.logger.MCSLogger;

/**
 * a class that extends Java's Exception. It is thrown by the layers of the library, e.g. by
 * IMCSMultiPointLayer.attachDataLayer
 */
public class MCSException extends Exception
	{
		//default constructor
		public MCSException() 
			{
			}

	    /**
	     * @param text is the message that is passed through the MCSException
	     * @see Exception
	     */
	    public MCSException(String text) 
    		{
    		super(text);
    		// Every construction with a message is logged at info level. The default constructor
    		// logs nothing.
    		MCSLogger.logInfo("MCSException", text); 
    		}	    
	}

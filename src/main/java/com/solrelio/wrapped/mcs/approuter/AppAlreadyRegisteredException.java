package com.solrelio.wrapped.mcs.approuter;

import com.solrelio.wrapped.mcs.common.MCSException;

/**
 * The exception is thrown when trying to register an application that is
 * already registered
 */
public class AppAlreadyRegisteredException extends MCSException {

	/**
	 * Creates the exception with no detail message.
	 */
	public AppAlreadyRegisteredException() {
		
	}
	
	/**
	 * @param detailMessage
	 */
	public AppAlreadyRegisteredException(String detailMessage) {
		super(detailMessage);
	}

}

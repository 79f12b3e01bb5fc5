package com.solrelio.wrapped.mcs.approuter;

/**
 * Encapsulates the information needed for an application
 */
public class AppID {
	/**
	 * The application name
	 */
	public String appName;
	
	/**
	 * The app number
	 */
	public long appNumber;

	/**
	 * Creates an instance of AppID
	 * @param number
	 * @param name
	 */
	public AppID(long number, String name) {
		// Both values are stored as given; the name is not checked or normalized.
		appName = name;
		appNumber = number;
	}
}

package com.solrelio.wrapped.mcs.approuter;

/**
 * A startable unit whose state value 2 means it is ready; dispatchMessages waits for that value.
 */
public interface IStartableApp
{
	/**
	 * Retrieves the state of the application
	 * @return the state; 2 when the application is ready to receive messages
	 */
	public int getState();
	
	/**
	 * Starts the application
	 * @param appInfo the identifier uniquely identifying the application
	 */
	public void start(AppID appInfo);
}

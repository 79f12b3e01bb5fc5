package com.solrelio.wrapped.mcs.approuter;

/**
 * Interface used for retrieving startup information
 *
 */
public interface IStartupConfig
{
	/**
	 * Gets the startup path
	 * @return the path
	 */
	public String getStartupPath();

	/**
	 * Handles app started event
	 * @param appInfo
	 */
	public void onAppStarted(AppID appInfo);
}

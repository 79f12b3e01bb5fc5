package com.solrelio.wrapped.mcs.approuter;

import com.solrelio.wrapped.mcs.common.MCSException;

/**
 * 
 * Represents a class that serves as an entry point to the application.
 * 
 */
public interface IAppRouter {

	/**
	 * Returns the application Id for the given application
	 * 
	 * @param appName
	 *            the full application name of the application
	 * @return the application Id
	 * 
	 * @throws MCSException
	 */
	public AppID getAppId(String appName) throws MCSException;

	/**
	 * Attach the specified server to the application router
	 * 
	 * @param appId
	 *            the application Id for which the server is attached
	 * @param appServer
	 *            the application server that will be attached
	 * 
	 * @throws MCSException
	 */
	public void attachServer(AppID appId, IAppServer appServer)
			throws MCSException;

	/**
	 * Starts the specified application
	 * 
	 * @param appId
	 *            the ID of the application to be started
	 * 
	 * @throws MCSException
	 */
	public void startApp(AppID appId) throws MCSException;

	/**
	 * Stops the specified application
	 * 
	 * @param appId
	 *            the ID of the application to be stopped
	 * 
	 * @throws MCSException
	 */
	public void stopApp(AppID appId) throws MCSException;

	/**
	 * Dispatches the given message
	 * 
	 * @param msg
	 *            the message to be dispatched
	 */
	public void dispatchMessage(AppMessage msg);

	/**
	 * Registers a name for the application and its startup information
	 * 
	 * @param appName
	 *            the full application name of the application that will be
	 *            registered
	 * @param startupConfig
	 *            an IStartupConfig object containing information for the
	 *            application to be started
	 * @return an AppID object
	 * @throws MCSException
	 */
	public AppID registerApp(String appName, IStartupConfig startupConfig)
			throws MCSException;
}

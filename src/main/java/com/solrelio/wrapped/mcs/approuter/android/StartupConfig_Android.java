/*
 * Binder stub that serves the startup configuration to other processes. Its argument string has
 * the same layout as the local config. setStartupApp does not use its appID argument; it asks the
 * router singleton to broadcast the class name and config value. Auto-start is reported only while
 * appServer is set.
 */
package com.solrelio.wrapped.mcs.approuter.android;

import com.solrelio.wrapped.mcs.logger.MCSLogger;

public class StartupConfig_Android extends IStartupConfig_Android.Stub 
{
	char separator;
	IAppServer_Android appServer;
	
	String appServerClassName;
	String configValue;
	
	@Override
	public String getStartupArgs() 
	{
		String config = separator + "";
		config += "_CONFIG_SEPARATOR_";
		config += appServerClassName;
		config += "_CONFIG_SEPARATOR_";
		config += configValue;
		
		return config;
	}

	@Override
	public  synchronized void setStartupApp(AppID_Android appID)
	{

		try 
		{
			// Any exception from the router is logged at info level and not passed to the remote
			// caller.
			AppRouter_HTTP_Android.getInstance().broadcastIfNotRunning(appServerClassName, configValue);
		} 
		catch (Exception e) 
		{
			MCSLogger.logInfo("StartupConfigAndroid", e.toString());
		} 
	}

	@Override
	public synchronized boolean isAutoStart()
	{
		return (appServer != null);
	}
}

/*
 * Serves the startup configuration locally. getStartupArgs joins the separator, the app server
 * class name and the config value with a fixed marker, and startApp creates the app server by
 * reflection on its first call and reuses it after that.
 */
package com.solrelio.wrapped.mcs.approuter.android;

import com.solrelio.wrapped.mcs.approuter.AppID;
import com.solrelio.wrapped.mcs.approuter.IAppServer;
import com.solrelio.wrapped.mcs.approuter.IStartupConfig;
import com.solrelio.wrapped.mcs.logger.MCSLogger;

public class StartupConfigAndroid implements IStartupConfig 
{
	char separator;
	IAppServer appServer;
	
	String appServerClassName;
	String configValue;
	
	@Override
	public String getStartupArgs() 
	{
		// Adding "" turns the char into a String. With separator ';', class "a.B" and value "x",
		// the result is ";_CONFIG_SEPARATOR_a.B_CONFIG_SEPARATOR_x".
		String config = separator + "";
		config += "_CONFIG_SEPARATOR_";
		config += appServerClassName;
		config += "_CONFIG_SEPARATOR_";
		config += configValue;
		
		return config;
	}

	@Override
	public void startApp(AppID appID) 
	{
		if(appServer == null)
		{
			try 
			{
			    @SuppressWarnings("unchecked")
				Class<IAppServer> clazz = (Class<IAppServer>) Class.forName(appServerClassName);
			    
			    // If loading or instantiating fails, appServer stays null, so the next call tries
			    // again.
			    appServer = clazz.newInstance();
			    appServer.startApp(appID);
			} 
			catch (Exception e) 
			{
				MCSLogger.logInfo("StartupConfigAndroid", e.toString());
			}
			
		}
		else
		{
			appServer.startApp(appID);
		}
	}

}

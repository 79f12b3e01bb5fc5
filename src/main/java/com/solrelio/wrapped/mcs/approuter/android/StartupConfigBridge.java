/*
 * Adapts the remote IStartupConfig_Android binder interface to the local IStartupConfig interface.
 * A RemoteException is swallowed, so callers get null startup args, or a startApp that does
 * nothing, instead of an exception.
 */
package com.solrelio.wrapped.mcs.approuter.android;

import android.os.RemoteException;

import com.solrelio.wrapped.mcs.approuter.AppID;
import com.solrelio.wrapped.mcs.approuter.IStartupConfig;

////////////////////////////////////////////////////////////////////////////////
//!  Implementation of the remote config interface
/*! 

	\ingroup approuter
	\internal
*/
////////////////////////////////////////////////////////////////////////////////
public class StartupConfigBridge implements IStartupConfig 
{
	private IStartupConfig_Android remoteConfig;
	
	public StartupConfigBridge(IStartupConfig_Android remoteConfig) 
	{
		this.remoteConfig = remoteConfig;
	}

	@Override
	public String getStartupArgs() 
	{
		String startupArgs = null;
		// With no remote config, null is returned, the same as after a failed remote call.
		if(remoteConfig != null)
		{
			try 
			{
				startupArgs = remoteConfig.getStartupArgs();
			} 
			catch (RemoteException e) 
			{
				startupArgs = null;
			}
		}
		
		return startupArgs;
	}

	@Override
	public void startApp(AppID appID) 
	{
		if(remoteConfig != null)
		{
			try 
			{
				// The AppID is wrapped in AppID_Android so it can cross the binder call. A failure
				// here is silently ignored.
				remoteConfig.setStartupApp(new AppID_Android(appID));
			} 
			catch (RemoteException e) 
			{}
		}
	}

}

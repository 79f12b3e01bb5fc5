/*
 * Adapts a remote server interface to the router's IAppServer so the router can call servers
 * living in other processes. Each call guards against a null server and RemoteException, falling
 * back to null, 0 or no action.
 */
package com.solrelio.wrapped.mcs.approuter.android;

import android.os.RemoteException;

import com.solrelio.wrapped.mcs.approuter.AppID;
import com.solrelio.wrapped.mcs.approuter.AppMessage;
import com.solrelio.wrapped.mcs.approuter.IAppServer;
import com.solrelio.wrapped.mcs.logger.MCSLogger;

public class AppServerBridge implements IAppServer
{
	private IAppServer_Android androidServer;

	public AppServerBridge(IAppServer_Android server)
	{
		androidServer = server;
	}

	@Override
	public AppMessage processMessage(AppMessage msg)
	{
		if (androidServer != null)
		{
			try
			{
				// The message is copied into a parcelable wrapper before it crosses the binder.
				return androidServer.processMessage(new AppMessage_Android(msg));
			} 
			catch (RemoteException e)
			{
				MCSLogger.logException(e);
			}
		}
		return null;
	}

	@Override
	public int getVersion()
	{
		try
		{
			return androidServer != null ? androidServer.getVersion() : 0;
		} 
		catch (RemoteException e)
		{
			MCSLogger.logException(e);
			return 0;
		}
	}

	@Override
	public void notifyApp(AppID app)
	{
		// Only parcelable AppID_Android identifiers can be sent; other AppID instances are skipped
		// without notice.
		if (androidServer != null && app instanceof AppID_Android)
		{
			try
			{
				androidServer.notifyApp((AppID_Android)app);
			} catch (RemoteException e)
			{
				MCSLogger.logException(e);
			}
		}
	}
}

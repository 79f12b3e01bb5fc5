/*
 * Android version of the HTTP app router. It saves the registered app descriptors to a private
 * file, one line per app. It can also broadcast an intent when a named process is not among the
 * running app processes. The most recently constructed instance is published through a static
 * getter.
 */
package com.solrelio.wrapped.mcs.approuter.android;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import com.solrelio.wrapped.mcs.approuter.AppDescriptor;
import com.solrelio.wrapped.mcs.approuter.AppRouter_HTTP;
import com.solrelio.wrapped.mcs.logger.MCSLogger;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class AppRouter_HTTP_Android extends AppRouter_HTTP
{
	/**
	 * Overwritten by every constructor call, so getInstance returns the last router created, or
	 * null before any exists.
	 */
	private static AppRouter_HTTP_Android instance = null;
	private Context context;

	private ActivityManager activityManager;

	public AppRouter_HTTP_Android(Context context)
	{
		this.context = context;
		activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		instance = this;
	}

	public static AppRouter_HTTP_Android getInstance()
	{
		return instance;
	}

	private boolean isProcessRunning(String processName)
	{
		boolean ret = false;

		// Compares each running process name exactly, stopping at the first match.
		List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager
				.getRunningAppProcesses();
		for (int i = 0; i < procInfos.size(); i++)
		{
			String item = procInfos.get(i).processName;
			if (item.equals(processName))
			{
				ret = true;
				break;
			}
		}

		return ret;
	}

	@Override
	protected void saveDescriptors()
	{
		StringBuilder apps = new StringBuilder();

		synchronized (descriptors)
		{
			// Scans a fixed 16 slots of the inherited descriptor array under its lock, skipping
			// empty ones.
			for (int i = 0; i < 16; i++)
			{
				AppDescriptor desc = descriptors[i];
				if (desc != null)
				{
					appendDescriptor(apps, desc);
				}
			}
		}

		// try to write to file
		final String strAppData = apps.toString();
		try
		{
			// MODE_PRIVATE replaces the file's contents, so each save rewrites the whole
			// descriptor set; the finally block closes the stream even if the write fails.
			FileOutputStream fos = context.openFileOutput("AppDescriptors",
					Context.MODE_PRIVATE);
			try
			{
				fos.write(strAppData.getBytes());
			} finally
			{
				fos.close();
			}
		} catch (FileNotFoundException e)
		{
			MCSLogger.logInfo("AppRouter_HTTP_Android", e.toString());
		} catch (IOException e)
		{
			MCSLogger.logInfo("AppRouter_HTTP_Android", e.toString());
		}
	}

	/**
	 * Sends the action as a broadcast only when no running process has exactly that name.
	 */
	public void broadcastIfNotRunning(String processName, String action)
	{
		boolean isRunning = isProcessRunning(processName);
		
		if(!isRunning)
		{
			Intent i = new Intent(action);
			context.sendBroadcast(i);
		}
	}

	private void appendDescriptor(StringBuilder builder, AppDescriptor desc)
	{
		// For example, app "media" with args "-p 80" gives the line "media_STORAGE_SPLITTER_-p
		// 80".
		builder.append(desc.appId.name).append("_STORAGE_SPLITTER_")
				.append(desc.startupConfig.getStartupArgs()).append('\n');
	}

}

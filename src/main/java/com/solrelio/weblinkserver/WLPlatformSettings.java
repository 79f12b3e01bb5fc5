/*
 * Builds, once and lazily, the list of platform-specific settings. It holds enc.h264.useSurface
 * set to false only on devices matched by the Samsung checks, and it is empty on all others.
 */
package com.solrelio.weblinkserver;

import android.os.Build;

public class WLPlatformSettings
{
	private static boolean loaded;
	private static WLSettingNameValuePairList settings;
	
	private static boolean isGalaxyS4()
	{
		return  Build.MANUFACTURER.equalsIgnoreCase("samsung") &&
				Build.MODEL.equalsIgnoreCase("gt-i9500") &&
				Build.BOARD.equalsIgnoreCase("universal5410");
	}	
	
	private static boolean isSamsungMsm8996()
	{
		return Build.MANUFACTURER.equalsIgnoreCase("samsung") &&
				Build.BOARD.equalsIgnoreCase("msm8996");
	}	
	
	private static boolean needsSurfaceWorkaround()
	{
		return false;
	}
	
	public static WLSettingNameValuePairList getSettings()
	{
		loadSettings();
		return new WLSettingNameValuePairList(settings);
	}

	public static void loadSettings()
	{
		synchronized (WLPlatformSettings.class) 
		{
			// The class lock and the loaded flag make the list build exactly once, even with
			// concurrent callers; getSettings calls this first, so an explicit call is optional.
			if(loaded) return;
			settings = new WLSettingNameValuePairList();
			if(needsSurfaceWorkaround() || isSamsungMsm8996() || isGalaxyS4())
			{
				WLSettingNameValuePair setting = new WLSettingNameValuePair("enc.h264.useSurface", "false");
				settings.add(setting);
			}
			loaded = true;
		}
	}
					
}

package com.solrelio.wrapped.weblink.core;

import java.util.HashMap;

public class AppInfo 
{
	// the various statuses an application can have
	public static enum EAppInfoStatus
	{
		/**
		 * Each status carries a fixed one-byte code, 0x00 to 0x06, equal here to its ordinal.
		 */
		UNKNOWN((byte)0x00),
		INSTALLED((byte)0x01),
		NOT_INSTALLED((byte)0x02),
		DISABLED((byte)0x03),
		HIDDEN((byte)0x04),
		CAN_LAUNCH((byte)0x05),
		UNSUPPORTED_ACTION((byte)0x06);

		private byte code;
		
		private EAppInfoStatus(byte code)
		{
			this.code = code;
		}
	}

	// the application's status
	private final HashMap appStatuses = new HashMap<>();
}

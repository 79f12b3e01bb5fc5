package com.solrelio.wrapped.weblink.core.commandhandling;

public class UserNotificationCommand extends Command {
	
	protected UserNotificationCommand() {
		super((short)0, 0);
	}

	public enum EUserNotificationType
	{
		Info,		// display as information message
		Warning,	// display as warning
		Error		// display as error message
	};

	public enum EUserNotificationID 
	{
		BluetoothOff,					// bluetooth is not available
		WiFiOff,						// Wi-Fi is not available
		WeakWiFi,						// weak signal on Wi-Fi channel
		WeakBluetooth,					// weak signal on Bluetooth channel

		/**
		 * Last comes after the real IDs, so its ordinal, 4, equals their count.
		 */
		Last
	};
	
}

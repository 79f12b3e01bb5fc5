package com.solrelio.wrapped.weblink.core;

public class WLClientFeatures {


	/**
	 * Keyboard states carry an explicit int value, 0 to 4, matching declaration order; the first
	 * two share names and values with the pointing-device enum.
	 */
	public static enum WLRemoteKeyboardDeviceCapability{
		NO_REMOTE_POINTING_DEVICE(0),			// no device is connected
		REMOTE_DEVICE_NOT_PAIRED(1),			// app does not have a paired remote device

		REMOTE_KEYBOARD_READY(2),				// connected and ready for keyboard
		REMOTE_CONSUMER_READY(3),				// connected and ready for consumer
		REMOTE_KEYBOARD_AND_CONSUMER_READY(4);
		
		private int value;

		private WLRemoteKeyboardDeviceCapability(int value) {
			this.value = value;
		}		
		
	}

	/**
	 * Pointing values run 0 to 5, also in declaration order.
	 */
	public static enum WLRemotePointingDeviceCapability{
		NO_REMOTE_POINTING_DEVICE(0),			// no device is connected
		REMOTE_DEVICE_NOT_PAIRED(1),			// app does not have a paired remote device
		
		REMOTE_MOUSE_READY(2),				// connected and ready for mouse input
		REMOTE_SINGLE_TOUCH_READY(3),		// connected and ready for single-touch
		REMOTE_MULTI_TOUCH_READY(4),		// connected and ready for multi-touch
		REMOTE_STYLUS_READY(5);				// connected and ready for stylus input
		
		private int value;

		private WLRemotePointingDeviceCapability(int value) {
			this.value = value;
		}		
		
	}

}

/*
 * Defines HID device types and request actions as enums whose constants carry small numeric codes
 * narrowed to short. It also adds a Command subclass whose protected constructor hands zeros to
 * the base.
 */
package com.solrelio.wrapped.weblink.core.commandhandling.hid;

import com.solrelio.wrapped.weblink.core.commandhandling.Command;

public class HIDRequestCommand extends Command
{
	// HID types
	public enum EHIDType
	{
		HT_NONE(0),
		HT_MOUSE(1),
		HT_SINGLE_TOUCH(2),
		HT_MULTI_TOUCH(3),
		HT_KEYBOARD(4),
		HT_CONSUMER(5),
		HT_CONSUMER_KEYBOARD(6),
		HT_STYLUS(7),
		;

		private final short value;

		EHIDType(int value) 
		{
			this.value = (short)value;
		}

	}

	// Request actions
	public enum ERequestAction
	{
		RA_NONE(0),
		RA_START(1),
		RA_STOP(2),
		RA_SEND_EVENT(3),
		;

		private final short value;

		ERequestAction(int value) 
		{
			this.value = (short)value;
		}

	}
	
	protected HIDRequestCommand() 
	{
        super((short) 0, 0);
    }
}

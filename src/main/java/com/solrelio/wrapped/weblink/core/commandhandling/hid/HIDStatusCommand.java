/*
 * Enumerates HID statuses as shorts: lifecycle states 0 to 3, then codes from 1001 upward. It also
 * adds a minimum-length rule to command validation.
 */
package com.solrelio.wrapped.weblink.core.commandhandling.hid;

import com.solrelio.wrapped.weblink.core.commandhandling.Command;

public class HIDStatusCommand extends Command 
{
	// Possible HID status
	public enum EHIDStatus
	{
		HS_NONE(0),
		HS_REQUESTED(1),
		HS_STARTED(2),
		HS_STOPPED(3),
		HS_UNSUPPORTED_HID_TYPE(1001),
		HS_UNSUPPORTED_ACTION(1002),
		HS_MISSING_PROPERTY(1003),
		HS_DEVICE_NOT_STARTED(1004),
		HS_FAILED_HID_REPORT(1005),
		HS_FAILED_TO_STOP_DEVICE(1006),
		HS_UNAVAILABLE(1007),
		HS_UNRECOGNIZED_DEVICE_ID(1008),
		HS_DOWN_CLICK_SIMULATED(1010),
		HS_UP_CLICK_SIMULATED(1011),
		HS_ERROR_PROCESSING(1012),
		;

		private final short value;

		EHIDStatus(int value) 
		{
			this.value = (short)value;
		}
	}
	
	/**
	 * The check short-circuits, so buffer is looked at only once the base check passes;
	 * remaining() counts the bytes between position and limit.
	 */
	@Override
	public boolean isValid()
	{
		// check the buffer size. Must be at least 14
		return super.isValid() && (buffer.remaining() >= 14);
	}

	protected HIDStatusCommand() {
        super((short) 0, 0);
    }
}

package com.solrelio.wrapped.weblink.core.commandhandling;

public class WaitIndicatorCommand extends Command {

	// Creates a new instance of the command..
	public WaitIndicatorCommand(boolean isVisible) {
		super((short) 0x15, 1);
		if (isValid()) {
			// One-byte payload: 1 when visible, 0 when hidden.
			buffer.setByte(Command.headerSize, (byte) (isVisible ? 1 : 0));
		}
	}

	//Returns whether the wait indicator should be visible.
	public boolean isVisible() {
		byte data = this.buffer.getByte(Command.headerSize);
		// Any nonzero byte reads back as visible.
		return data != 0;
	}
}

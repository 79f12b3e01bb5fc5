/*
 * Builds a command with id 0x13 whose 2-byte payload holds the given keyboard flags.
 */
package com.solrelio.wrapped.weblink.core.commandhandling;

public class ShowKeyboardCommand extends Command {

	public ShowKeyboardCommand(short keyboardFlags) {
		super((short)0x13, 2);
		if (isValid()) {
			buffer.setShort(Command.headerSize, keyboardFlags);
		}
	}

}

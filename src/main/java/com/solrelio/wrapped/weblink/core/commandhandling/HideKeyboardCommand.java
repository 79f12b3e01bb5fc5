/*
 * Public constructor builds an 8-byte header-only command with id 0x14.
 */
package com.solrelio.wrapped.weblink.core.commandhandling;

public class HideKeyboardCommand extends Command {

	public HideKeyboardCommand() {
		super((short)0x14, 0);
	}
}

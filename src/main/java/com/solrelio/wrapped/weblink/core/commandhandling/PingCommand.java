package com.solrelio.wrapped.weblink.core.commandhandling;

/**
 * WebLink Client Server ping request command.
 *
 */
public class PingCommand extends Command {

	public PingCommand() {
		// Id 0x4C with a 2-byte payload that this constructor does not write.
		super((short)0x4C, 2);
	}

}

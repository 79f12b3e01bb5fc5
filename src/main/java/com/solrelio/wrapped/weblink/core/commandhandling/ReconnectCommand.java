package com.solrelio.wrapped.weblink.core.commandhandling;

/**
 * This packet is sent to the client when the client must reconnect.
 *
 */
public class ReconnectCommand extends Command {

	public ReconnectCommand() {
		// Id 0x30 and no payload, so the whole command is the 8-byte header.
		super((short)0x30, 0);
	}
}

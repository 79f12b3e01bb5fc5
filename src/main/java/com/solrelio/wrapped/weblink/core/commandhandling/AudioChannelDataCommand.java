/*
 * Protected constructor builds an 8-byte header-only command with id 0.
 */
package com.solrelio.wrapped.weblink.core.commandhandling;

public class AudioChannelDataCommand extends Command {

	protected AudioChannelDataCommand() {
		super((short)0, 0);
	}
}

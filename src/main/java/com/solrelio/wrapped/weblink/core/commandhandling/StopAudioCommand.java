package com.solrelio.wrapped.weblink.core.commandhandling;

// This command is sent when stopping audio
public class StopAudioCommand extends Command {

	public StopAudioCommand() {
		// Id 0x44 with no payload, so the buffer is only the header.
		super((short)0x44, 0);
	}
}

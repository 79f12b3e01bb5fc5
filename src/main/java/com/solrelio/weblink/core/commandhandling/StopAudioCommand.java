/*
 * Builds a header-only stop-audio command with zero payload length.
 */
package com.solrelio.weblink.core.commandhandling;

public class StopAudioCommand extends Command
{
	public StopAudioCommand() 
	{
		super(COMMAND_STOP_AUDIO, 0);
	}
}

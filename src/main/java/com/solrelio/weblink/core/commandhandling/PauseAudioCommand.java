/*
 * Builds a header-only command of type 0 with an empty payload.
 */
package com.solrelio.weblink.core.commandhandling;

public class PauseAudioCommand extends Command
{
	protected PauseAudioCommand() 
	{
		super((short) 0, 0);
	}

}

/*
 * Builds a header-only command of type 0 with an empty payload.
 */
package com.solrelio.weblink.core.commandhandling;

public class StartAudioCommand extends Command
{
	protected StartAudioCommand() 
	{
		super((short) 0, 0);
	}
}

/*
 * Builds a header-only command of type 0 with an empty payload.
 */
package com.solrelio.weblink.core.commandhandling;

public class SetupScrollCommand extends Command 
{
	protected SetupScrollCommand() 
	{
		super((short) 0, 0);
	}
}

/*
 * Builds a header-only command of type 0 with an empty payload.
 */
package com.solrelio.weblink.core.commandhandling;

public class WaitIndicatorCommand extends Command
{
	protected WaitIndicatorCommand() 
	{
		super((short) 0, 0);
	}
}

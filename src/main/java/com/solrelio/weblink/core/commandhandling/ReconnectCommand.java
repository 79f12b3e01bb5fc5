/*
 * Builds a header-only reconnect command whose declared payload length is zero.
 */
package com.solrelio.weblink.core.commandhandling;

public class ReconnectCommand extends Command
{
	public ReconnectCommand() 
	{
		super(COMMAND_RECONNECT, 0);
	}
}

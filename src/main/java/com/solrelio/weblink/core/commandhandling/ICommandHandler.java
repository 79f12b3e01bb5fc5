/*
 * Receives a single Command and reports a boolean outcome for it.
 */
package com.solrelio.weblink.core.commandhandling;

public interface ICommandHandler
{
	boolean handleCommand(Command command);
}

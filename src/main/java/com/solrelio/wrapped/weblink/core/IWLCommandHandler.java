package com.solrelio.wrapped.weblink.core;

import com.solrelio.wrapped.weblink.core.commandhandling.Command;

/**
 * Command handler that also receives the IWebLinkConnection the command
 * arrived on.
 */
public interface IWLCommandHandler 
{
	/**
	 * Tries to handle the command.
	 * 
	 * @param command
	 *            the command that was sent
	 * @param connection
	 *            the IWebLinkConnection the command was sent over
	 * @return true if the command was handled, false otherwise
	 */
	boolean handleCommand(Command command, IWebLinkConnection connection);
}

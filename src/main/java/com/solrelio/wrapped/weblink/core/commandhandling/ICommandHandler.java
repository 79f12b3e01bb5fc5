package com.solrelio.wrapped.weblink.core.commandhandling;

/**
 * A command-handling can be implemented to plug into the weblink and provide extension on
 * top of the existing commands.
 *
 */
public interface ICommandHandler {

	/**
	 * You handle the command in this function.
	 * The function must return true if the command is handled by the method.
	 * 
	 * @param cmd A concrete valid command instance.
	 * @return true if the command was handled
	 */
	boolean handleCommand(Command cmd);
}

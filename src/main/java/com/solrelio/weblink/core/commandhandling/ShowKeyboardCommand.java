/*
 * Builds a header-only command of type 0 with an empty payload.
 */
package com.solrelio.weblink.core.commandhandling;

public class ShowKeyboardCommand extends Command
{
	protected ShowKeyboardCommand() 
	{
		super((short) 0, 0);
	}
}

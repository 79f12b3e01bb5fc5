/*
 * Builds a header-only command of type 0 with an empty payload.
 */
package com.solrelio.weblink.core.commandhandling;

public class FrameDiagnosticCommand extends Command
{
	protected FrameDiagnosticCommand() 
	{
		super((short) 0, 0);
	}
}

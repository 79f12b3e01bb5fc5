/*
 * Header-only command with id 0, plus an empty nested point class.
 */
package com.solrelio.wrapped.weblink.core.commandhandling;

public class TouchCommand extends Command {

	protected TouchCommand() {
		super((short)0, 0);
	}

	public static class TouchPoint {
	};
}

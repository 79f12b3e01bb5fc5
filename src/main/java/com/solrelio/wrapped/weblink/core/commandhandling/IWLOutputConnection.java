package com.solrelio.wrapped.weblink.core.commandhandling;

///
/// Defines interface for weblink connection. Primarily defines
/// direction of commands that can be sent using the connection. The
/// direction of commands is from the websocket point of view.
///
public interface IWLOutputConnection {

	/**
	 * Takes a whole command, header and payload in one buffer.
	 */
	boolean send(Command cmd);
}

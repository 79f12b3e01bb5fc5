package com.solrelio.wrapped.weblink.core.commandhandling;

/**
 * Defines interface for weblink connection. Primarily defines
 * direction of commands that can be sent using the connection. The
 * direction of commands is from the websocket point of view.
 *
 */
public interface IWLConnection extends IWLOutputConnection {

};

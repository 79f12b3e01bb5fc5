package com.solrelio.wrapped.weblink.core;

import com.solrelio.wrapped.mcs.common.IMCSDataLayer;
import com.solrelio.wrapped.mcs.common.IMCSDataLayerNotification;
import com.solrelio.wrapped.weblink.core.commandhandling.Command;
import com.solrelio.wrapped.weblink.core.commandhandling.ICommandHandler;
import com.solrelio.wrapped.weblink.core.commandhandling.OnCommandDetectedListener;
import com.solrelio.wrapped.weblink.core.commandhandling.OnCommandSentListener;

/**
 * Extends IMCSDataLayerNotification, so every connection must also implement the data-layer
 * notification callbacks besides the command methods below. attachDataLayer returns a boolean that
 * callers should check. The two listeners are replaced through setters, while command handlers are
 * added and removed individually.
 */
public interface IWebLinkConnection extends IMCSDataLayerNotification 
{


	/**
	 * @brief Sends a command through the connection.
	 * 
	 * @param command
	 *            The Command to be sent over the connection.
	 * @return True if the command was sent successfully, false otherwise.
	 */
	boolean sendCommand(Command command);
	
	/**
	 * @brief Closes the connection.
	 */
	void close();
	
	/**
	 * Attach the back-end communication layer to this connection.
	 * @param dataLayer  The data layer to attach.
	 */
	boolean attachDataLayer(IMCSDataLayer dataLayer);

	/**
	 * @brief Sets the handler which is notified when commands are received.
	 * 
	 * @param listener
	 *            The OnCommandDetectedListener that will be notified when commands
	 *            are received.
	 */
	void setCommandDetectedListener(OnCommandDetectedListener listener);

	/**
	 * @brief Sets the handler which is notified when commands are sent.
	 * 
	 * @param listener
	 *            The OnCommandSentListener that will be notified when commands are
	 *            sent.
	 */
	void setCommandSentListener(OnCommandSentListener listener);

	/**
	 * @brief Add a new command handler to the connection.
	 * 
	 * @param cmdHandler
	 *            The ICommandHandler to add to the connection.
	 */
	void addCommandHandler(ICommandHandler cmdHandler);

	/**
	 * @brief Remove a command handler from the connection.
	 * 
	 * @param cmdHandler
	 *            The ICommandHandler to remove from the connection.
	 */
	void removeCommandHandler(ICommandHandler cmdHandler);
	
}

package com.solrelio.wrapped.mcs.approuter;

/**
 * The app server represents a unit capable of receiving and processing messages
 * 
 */
public interface IAppServer extends IStartableApp
{
	/**
	 * Received the given msg and sends any response to the sender
	 * 
	 * @param msg
	 *            the message to send an AppMessage object
	 * @return the AppMessage object to be returned
	 */
	public AppMessage process(AppMessage msg);
}

package com.solrelio.wrapped.mcs.approuter;

/**
 * 
 *
 * Container for a message and a timestamp.   
 */
public class MsgInfo {

	/**
	 * The stored message
	 */
	public final AppMessage message;
	
	/**
	 * The timestamp
	 */
	public final long timestamp;
	
	/**
	 * Creates an instance of MsgInfo
	 * @param msg
	 */
	public MsgInfo(AppMessage msg) {
		// Records when the message was wrapped, which for queued requests is the time they were
		// queued.
		timestamp = System.currentTimeMillis();
		message = msg;
	}
}

package com.solrelio.wrapped.weblink.core.commandhandling;

//Used to communicate weblink commands information
public interface OnCommandSentListener {

	// Called when a new command is about to be sent
	void onCommandSent(long channel_id, int commandID);

}

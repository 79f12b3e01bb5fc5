package com.solrelio.wrapped.weblink.core.commandhandling;

//Used to communicate weblink commands information
public interface OnCommandDetectedListener {

	// Called when a new command was recognized by the parser
	void onCommandDetected(long channel_id, int commandID);

}

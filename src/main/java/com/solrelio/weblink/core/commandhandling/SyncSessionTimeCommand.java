/*
 * Builds an outgoing frame carrying local time at offset 8 and server time at offset 16, and reads
 * one long at offset 8 from received frames.
 */
package com.solrelio.weblink.core.commandhandling;

import com.solrelio.weblink.core.DataBuffer;

public class SyncSessionTimeCommand extends Command
{
	public SyncSessionTimeCommand(DataBuffer _buffer)
	{
		super(_buffer);
	}
	
	public long getTime()
	{
		return buffer.getLong(8);
	}

	public SyncSessionTimeCommand(long localTime, long serverTime)
	{
		super(COMMAND_SYNC_SESSION_TIME, 16);
		if(!isValid())
			return;
		
		buffer.setLong(8, localTime);
		buffer.setLong(16, serverTime);
	}
}

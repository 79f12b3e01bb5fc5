/*
 * Reads a frame rate stored as one signed byte at offset 8.
 */
package com.solrelio.weblink.core.commandhandling;

import com.solrelio.weblink.core.DataBuffer;

public class SetFpsCommand extends Command
{
	public SetFpsCommand(DataBuffer _buffer)
	{
		super(_buffer);
	}
	
	public byte getFps()
	{
		return buffer.getByte(8);
	}
}

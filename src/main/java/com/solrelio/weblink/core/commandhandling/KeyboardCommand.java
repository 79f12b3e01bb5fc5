/*
 * Reads a received keyboard frame: a short action at offset 8, followed directly by an int key
 * code at offset 10.
 */
package com.solrelio.weblink.core.commandhandling;

import com.solrelio.weblink.core.DataBuffer;

public class KeyboardCommand extends Command
{
	public KeyboardCommand(DataBuffer _buffer)
	{
		super(_buffer);
	}

	public int getKeyCode()
	{
		return buffer.getInt(10);
	}
	
	public short getKeyAction()
	{
		return buffer.getShort(8);
	}
}

/*
 * Defines the framed message format shared by all commands: an 8-byte header with the "WL" marker
 * in bytes 0-1, a short type at byte 2 and an int payload length at byte 4, then the payload from
 * offset 8. Static helpers find and inspect headers in raw data. Instances either wrap a received
 * DataBuffer or allocate a header-only frame that subclasses fill in after checking isValid.
 */
package com.solrelio.weblink.core.commandhandling;

import com.solrelio.weblink.core.DataBuffer;

public class Command 
{
	public static final short COMMAND_RECONNECT			     	= 0x30;
	public static final short COMMAND_VIDEO_CONFIG              = 0x20;
	public static final short COMMAND_STOP_AUDIO                = 0x44;
	public static final short COMMAND_SYNC_SESSION_TIME	        = 0x49;
	public static final short COMMAND_SET_CURRENT_APP			= 0x42;
	
	public static int findHeader(byte[] data, int offset, int dataLen)
	{
		if(data == null || dataLen <= 0)
		{
			return -1;
		}
		
		// Stops once fewer than 8 bytes remain, so a marker too near the end to hold a full header
		// is not reported; e.g. offset 0, length 10 with the marker at index 2 returns 2.
		while(dataLen >= 8)
		{
			if(data[offset] == 0x57 && data[offset + 1] == 0x4C) // "WL" characters
			{
				return offset;
			}
			else
			{
				offset++;
				dataLen--;
			}
		}
		
		return -1;
	}
	
	public static short readType(DataBuffer buffer)
	{
		return buffer.getSize() >= 8 
				? buffer.getShort(2)
				: -1;
	}
	
	public static int readLength(DataBuffer buffer)
	{
		return buffer.getSize() >= 8 
				? buffer.getInt(4)
				: -1;
	}

	public static final boolean checkValid(DataBuffer buffer)
	{
		if(buffer.getSize() < 8 || buffer.getByte(0) != 0x57 || buffer.getByte(1) != 0x4C) // "WL" characters
		{
			return false;
		}
		
		int lDataLen = buffer.getInt(4);
		// The declared length must match exactly; a 24-byte buffer is valid only with length 16.
		int lExpectedDataLen = buffer.getSize() - 8;
		return (lDataLen == lExpectedDataLen);
	}
	
	public Command(short type, int dataLen)
	{
		try
		{
			buffer = new DataBuffer(8 + dataLen);
			buffer.setByte(0, (byte) 0x57); // "WL" characters
			buffer.setByte(1, (byte) 0x4C);
	
			buffer.setShort(2, type);
			buffer.setInt(4, dataLen);
		}
		catch(Exception e)
		{
			buffer = null;
		}
	}
	
	public Command(DataBuffer _buffer)
	{
		buffer = _buffer;
	}
	
	public short getType()
	{
		return isValid() 
					? buffer.getShort(2)
					: -1;
	}

	public DataBuffer getBuffer()
	{
		return buffer;
	}
	
	public boolean isValid()
	{
		return checkValid(buffer);
	}
	
	protected DataBuffer buffer;
	protected static final int BUFFER_DATA_OFFSET = 8;
}

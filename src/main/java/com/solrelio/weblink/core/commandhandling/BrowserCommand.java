/*
 * Reads a received browser command whose payload is a one-byte mode followed by URL bytes that
 * fill the rest of the frame.
 */
package com.solrelio.weblink.core.commandhandling;

import com.solrelio.weblink.core.DataBuffer;

public class BrowserCommand extends Command
{
	public BrowserCommand(DataBuffer _buffer)
	{
		super(_buffer);
	}
	
	public byte getMode()
	{
		return buffer.getByte(BUFFER_DATA_OFFSET);
	}
	
	public String getUrl()
	{
		String result = null;
		// Payload size minus the mode byte; e.g. size 20 leaves 11 URL bytes, while size 9 leaves
		// none and the URL is null.
		int dataLen = buffer.getSize() - BUFFER_DATA_OFFSET - 1;
		
		if(dataLen > 0)
		{	
			result = new String(buffer.getData(), buffer.getOffset() + BUFFER_DATA_OFFSET + 1, dataLen);
		}
		return result;
	}
}

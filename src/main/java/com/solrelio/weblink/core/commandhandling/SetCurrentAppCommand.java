/*
 * Encodes and decodes an app name and an activity name as two length-prefixed byte strings: an int
 * length and the app bytes, then an int length and the activity bytes. The string constructor
 * writes this layout, and the buffer constructor wraps received data for the getters. The getters
 * return null for empty or out-of-range fields.
 */
package com.solrelio.weblink.core.commandhandling;

import com.solrelio.weblink.core.DataBuffer;

public class SetCurrentAppCommand extends Command
{
	public SetCurrentAppCommand(DataBuffer _buffer)
	{
		super(_buffer);
	}
	
	public String getAppName()
	{
		String result = null;
		// Bytes after the app length prefix; an app length larger than this gives null.
		int available = buffer.getSize() - BUFFER_DATA_OFFSET - 4;
		if(available < 0)
		{
			return null;
		}
		int dataLen = buffer.getInt(BUFFER_DATA_OFFSET);
		
		if(dataLen > 0 && dataLen <= available)
		{	
			result = new String(buffer.getData(), buffer.getOffset() + BUFFER_DATA_OFFSET + 4, dataLen);
		}

		return result;
	}
	
	public String getActivityName()
	{
		String result = null;
		// Excludes both length prefixes; e.g. size 24 with a 5-byte app name and a 3-byte activity
		// gives 8, the app length 5 fits, and the activity length 3 fits in 8 - 5.
		int available = buffer.getSize() - BUFFER_DATA_OFFSET - 8;
		if(available < 0)
		{
			return null;
		}
		int appDataLen = buffer.getInt(BUFFER_DATA_OFFSET);
		if(appDataLen < 0 || appDataLen > available)
		{
			return null;
		}
		int dataLen = buffer.getInt(BUFFER_DATA_OFFSET + 4 + appDataLen);
		
		if(dataLen > 0 && dataLen <= available - appDataLen)
		{	
			result = new String(buffer.getData(), buffer.getOffset() + BUFFER_DATA_OFFSET + 4 + appDataLen + 4, dataLen);
		}

		return result;
	}
	
	public SetCurrentAppCommand(String appName, String activityName)
	{
		// The added BUFFER_DATA_OFFSET reserves 8 bytes for the two int length prefixes; a null
		// name adds no bytes and is written with length 0.
		super(COMMAND_SET_CURRENT_APP, 
				BUFFER_DATA_OFFSET + 
				(appName != null ? appName.getBytes().length : 0) + 
				(activityName != null ? activityName.getBytes().length : 0));
		
		if(!isValid())
			return;
		
		byte[] appData = null;
		byte[] actData = null;
		
		if(appName != null)
		{
			appData = appName.getBytes();
		}
		
		if(activityName != null)
		{
			actData = activityName.getBytes();
		}
		
		int pos = BUFFER_DATA_OFFSET;
		int appDataLen = appData == null ? 0 : appData.length;
		
		buffer.setInt(pos, appDataLen);
		pos += 4;
		
		if(appDataLen > 0)
		{
			System.arraycopy(appData, 0, buffer.getData(), pos, appDataLen);
			pos += appDataLen;
		}
		
		int actDataLen = actData == null ? 0 : actData.length;
		buffer.setInt(pos, actDataLen);
		pos += 4;
				
		if(actDataLen > 0)
		{
			System.arraycopy(actData, 0, buffer.getData(), pos, actDataLen);
		}
	}
}

/*
 * Carries video settings as five ints, with width at 8, height at 12, frame rate at 16, bitrate at
 * 20 and profile at 24, followed by profile name bytes that fill the rest of the frame. The buffer
 * constructor wraps received data for the getters, and the value constructor writes the same
 * layout.
 */
package com.solrelio.weblink.core.commandhandling;

import com.solrelio.weblink.core.DataBuffer;

public class VideoConfigCommand extends Command
{
	public VideoConfigCommand(DataBuffer _buffer)
	{
		super(_buffer);
	}

	public int getBitrate()
	{
		return buffer.getInt(20);
	}
	
	public int getFrameRate()
	{
		return buffer.getInt(16);
	}
	
	public String getProfileName()
	{
		String result = null;
		// The name is whatever follows the 20 bytes of ints; e.g. size 32 gives a 4-byte name at
		// offset 28.
		int dataLen = buffer.getSize() - BUFFER_DATA_OFFSET - 20;
		
		if(dataLen > 0)
		{	
			result = new String(buffer.getData(), buffer.getOffset() + BUFFER_DATA_OFFSET + 20, dataLen);
		}
		return result;
	}
	
	public int getProfile()
	{
		return buffer.getInt(24);
	}

	public int getHeight()
	{
		return buffer.getInt(12);
	}
	
	public int getWidth()
	{
		return buffer.getInt(8);
	}

	public VideoConfigCommand(int width, int height, int framerate, int bitrate, int profile, String profileName)
	{
		// BUFFER_DATA_OFFSET + 12 makes 20 payload bytes for the five ints, plus the name bytes.
		super(COMMAND_VIDEO_CONFIG, 
				BUFFER_DATA_OFFSET + 12 +
				(profileName != null ? profileName.getBytes().length : 0));

		if(!isValid())
			return;
			
		byte[] profileNameAsBytes = (profileName == null ? null : profileName.getBytes());
		
		int pos = BUFFER_DATA_OFFSET;
		int profileNameLen = profileNameAsBytes == null ? 0 : profileNameAsBytes.length;
		
		buffer.setInt(pos, width);
		pos += 4;

		buffer.setInt(pos, height);
		pos += 4;
		
		buffer.setInt(pos, framerate);
		pos += 4;	
		
		buffer.setInt(pos, bitrate);
		pos += 4;	

		buffer.setInt(pos, profile);
		pos += 4;	

		if(profileNameLen > 0)
		{
			System.arraycopy(profileNameAsBytes, 0, buffer.getData(), pos, profileNameLen);
		}
	}
}

/*
 * Builds or wraps a video configuration command with id 32. The 8-byte header is followed by five
 * 4-byte ints, read back as width, height, refresh rate, bit rate and encoder flags, and then by
 * the config string's bytes in the platform default charset.
 */
package com.solrelio.wrapped.weblink.core.commandhandling;

import com.solrelio.wrapped.weblink.core.DataBuffer;

public class VideoConfigCommand extends Command {

	public VideoConfigCommand(int m_value1, int m_value2, int m_value3, int m_value4, int m_value5, String m_configString) {
		// For example, the string "abc" gives a 23-byte payload and a 31-byte buffer, while a null
		// string gives a payload of 20.
		super((short)32, 20 + (m_configString != null ? m_configString.getBytes().length : 0));
		if (isValid()) {
			byte[] strBytes = null;
			if (null != m_configString)
				strBytes = m_configString.getBytes();
			int nStrLength = 0;
			if (null!=strBytes)				
				nStrLength = strBytes.length;
			buffer.setInt(STARTPOSITION, m_value1);
			buffer.setInt(STARTPOSITION + 4, m_value2);
			buffer.setInt(STARTPOSITION + 8, m_value3);
			buffer.setInt(STARTPOSITION + 12, m_value4);
			buffer.setInt(STARTPOSITION + 16, m_value5);
			if (nStrLength>0) {
				System.arraycopy(strBytes, 0, buffer.getData(), STARTPOSITION + 5 * 4, nStrLength);
			}
		}
	}

	public VideoConfigCommand(DataBuffer buffer) {
		super(buffer);
	}

	public int getBitRate() {
		return buffer.getInt(STARTPOSITION + 12);
	}

	public int getRefreshRate() {
		return buffer.getInt(STARTPOSITION + 8);
	}

	public String getConfigString() {
		// Everything after the 28 bytes of header and ints is the string, and when nothing follows
		// them the method returns null.
		int nSize = buffer.remaining() - Command.headerSize - 20;
		return (nSize > 0 ? (new String(buffer.getData(), buffer.getReadOffset() + Command.headerSize + 5 * 4, nSize)) : null);
	}

	public int getEncoderFlags() {
		return buffer.getInt(STARTPOSITION + 16);
	}

	public int getHeight() {
		return buffer.getInt(STARTPOSITION + 4);
	}

	public int getWidth() {
		return buffer.getInt(STARTPOSITION);
	}

	private final static int STARTPOSITION = Command.headerSize;
}

/*
 * Holds its own copy of the first length bytes of a source array, together with that length.
 */
package com.solrelio.wrapped.mcs.utils;

public class ByteBuffer 
{
	private byte[] data = null;
	private int length;
	
	public byte[]getData(){return data;}
	public int getLength(){return length;}

	public ByteBuffer(byte[] _data, int _length)
	{
		length = _length;
		// For a zero or negative length, nothing is copied and getData returns null.
		data = length > 0 ? new byte[length] : null;
		
		if (length > 0)
			System.arraycopy(_data, 0, data, 0, _length);
	}
}

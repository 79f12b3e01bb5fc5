/*
 * Keeps a byte array whose readable window runs from readOffset to writeOffset, with base marking
 * where the owned region starts. Every get, set and copy offset counts from readOffset, and
 * multi-byte values are little-endian. resize grows or shrinks the window by compacting or
 * reallocating, append extends it through resize, and read and skip consume bytes from the front.
 * Out-of-range accessors return 0 or false instead of throwing.
 */
package com.solrelio.wrapped.weblink.core;

import java.util.Arrays;

public class DataBuffer
{
	// the internal data
	protected byte[] data;
	
	// base offset
	protected int base;
	
	// read offset
	protected int readOffset;
	
	// write offset
	protected int writeOffset;
	
	// buffer capacity (total number of bytes maximum which can be handled without making a new allocation)
	protected int capacity;	
	
	public boolean append(byte[] src, int offset, int size)
	{
		boolean ok = false;
		
		// resize grows the window by size, so the new bytes land in its last size positions. For
		// example, 4 readable bytes plus 6 appended gives resize(10), and src is copied starting
		// at index writeOffset - 6.
		ok = resize(remaining() + size);
		if(ok)
		{
			System.arraycopy(src, offset, data, writeOffset - size, size);
		}
		
		return ok;
	}
	
	public DataBuffer copy()
	{
		DataBuffer result = null;
		int bytes = remaining();

		if(bytes > 0)
		{
			byte[] copy = Arrays.copyOfRange(data, readOffset, writeOffset);
			// The new buffer owns a private array holding only the readable bytes, so later
			// changes to this buffer do not show through it.
			result = new DataBuffer(copy, 0, bytes);
		}
		else
		{
			result = new DataBuffer();
		}
		
		return result;
	}
	
	public int skip(int bytes)
	{
		int maxSkips = remaining();
		if(bytes > maxSkips)
		{
			bytes = maxSkips;
		}
		
		readOffset += bytes;
		return bytes;
	}
	
	public byte getByte(int offset)
	{
		byte b = 0;
		// A result of 0 from an out-of-range offset looks the same as a stored zero byte.
		if(offset >= 0 && offset < remaining())
		{
			b = data[readOffset + offset];
		}
		
		return b;
	}
	
	public int read(byte[] buffer, int offset, int size)
	{
		int copied = copyTo(0, offset, buffer, size);
		// Only the bytes that were really copied are consumed, so a rejected copy leaves the
		// window unchanged.
		skip(copied);
		
		return copied;
	}
	
	public byte[] getData()
	{
		return data;
	}
	
	public int getInt(int offset)
	{
		int value = 0;
		// This bound means offset + 4 <= remaining(). With 6 readable bytes, offsets 0 to 2 are
		// accepted.
		if(offset >= 0 && offset < remaining() - 3)
		{
			int pos = offset + readOffset;
			value = 
				(data[pos++] & 0xff) << 0 | 
				(data[pos++] & 0xff) << 8 | 
				(data[pos++] & 0xff) << 16 |
				(data[pos++] & 0xff) << 24;
		}
		
		return value;
	}
	
	public int getReadOffset()
	{
		return readOffset;
	}
	
	public short getShort(int offset)
	{
		short value = 0;
		if(offset >= 0 && offset < remaining() - 1)
		{
			int pos = offset + readOffset;
			value = (short)(
				(data[pos++] & 0xff) | 
				(data[pos] << 8));
		}
		
		return value;
	}
	
	public int remaining()
	{
		return writeOffset - readOffset;
	}
	
	public void compact()
	{
		if(data != null && readOffset > base)
		{
			if(readOffset == writeOffset)
			{
				// An empty window just jumps back to base, so no copy is needed.
				writeOffset = readOffset = base;
			}
			else
			{
				int size = remaining();
				System.arraycopy(data, readOffset, data, base, size);
				
				readOffset = base;
				writeOffset = readOffset + size;
			}
		}
	}
	
	public int copyTo(int sourceOffset, int offset, byte[] buffer, int size)
	{
		int copied = 0;
				
		if(sourceOffset < remaining())
		{
			if(offset >= 0)
			{
				// If the destination cannot hold the full requested size, nothing is copied, even
				// when fewer bytes would actually be available.
				if(buffer == null || offset + size > buffer.length)
				{
				}
				else
				{
					// This clamps the copy to the bytes after sourceOffset. For example, 5
					// readable bytes with sourceOffset 2 allow at most 3.
					int maxSize = remaining() - sourceOffset;
					if(size > maxSize)
					{
						size = maxSize;
					}
					
					if(size > 0)
					{
						System.arraycopy(data, readOffset + sourceOffset, buffer, offset, size);
					}
					
					copied = size;
				}
			}
		}
		
		return copied;
	}
	
	public boolean setByte(int offset, byte value)
	{
		boolean ok = offset >= 0 && offset < remaining();
		if(ok)
		{
			data[readOffset + offset] = value;
		}

		return ok;
	}
	
	public boolean setInt(int offset, int value)
	{
		boolean ok = offset >= 0 && offset < remaining() - 3;
		
		if(ok)
		{
			int pos = offset + readOffset;
			data[pos++] = (byte)((value >> 0) & 0xff);
			data[pos++] = (byte)((value >> 8) & 0xff);
			data[pos++] = (byte)((value >> 16) & 0xff);
			data[pos++] = (byte)((value >> 24) & 0xff);
		}
		
		return ok;
	}
	
	public boolean setShort(int offset, short value)
	{
		boolean ok = offset >= 0 && offset < remaining() - 1;
		
		if(ok)
		{
			int pos = offset + readOffset;
			data[pos++] = (byte)((value >> 0) & 0xff);
			data[pos] = (byte)((value >> 8) & 0xff);
		}
		
		return ok;
	}
	
	public DataBuffer()
	{
		data = null;
		base = readOffset = writeOffset = capacity = 0;
	}
	
	public DataBuffer(int capacity)
	{
		data = null;
		base = readOffset = writeOffset = this.capacity = 0;

		// From the empty state a positive capacity takes the allocating branch, so remaining()
		// then equals capacity.
		resize(capacity);
	}
	
	// Construct with existing data.
	public DataBuffer(byte[] buffer, int offset, int length)
	{
		// The caller's array is wrapped without copying, so writes through this buffer change it.
		data = buffer;
		base = offset;
		readOffset = base;
		writeOffset = base + length;
		capacity = length;
	}
	
	public void reset()
	{
		// reset to base
		readOffset = writeOffset = base;
	}
	
	// ensure the capacity is at least the size specified
	public void reserve(int size)
	{
		// reset runs first, so reserving always discards the current contents.
		reset();
		
		if(size >= capacity)
		{
			if(data == null)
			{
				data = new byte[size];
			}
			else
			{
				data = Arrays.copyOfRange(data, readOffset, readOffset + size);
			}
			
			capacity = size;
		}
	}

	public boolean resize(int size)
	{
		boolean result = false;
		
		// Shrinking only moves writeOffset and leaves the data in place.
		if(size <= remaining())
		{
			// requested sized fits in remaining buffer
			writeOffset = readOffset + size;
			result = true;
		}
		else if(size <= capacity)
		{
			// requested size is less than total allocated buffer, hence compact
			compact();
			// After compact, readOffset equals base.
			writeOffset = readOffset + size;
			result = true;
		}
		else
		{
			// allocate requested size
			try
			{
				if(data == null)
				{
					data = new byte[size];
				}
				else
				{
					// copyOfRange pads with zeros beyond the old data, and only bytes from
					// readOffset onward are kept.
					data = Arrays.copyOfRange(data, readOffset, readOffset + size);
				}

				// The new array starts with the readable bytes, so base and readOffset both become
				// 0.
				base = 0;
				readOffset = 0;
				writeOffset = size;
				capacity = size;
				result = true;
			}
			catch (OutOfMemoryError ex)
			{
				// just return false allowing caller to recover
			}
		}
			
		return result;
	}

}

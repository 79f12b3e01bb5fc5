package com.solrelio.wrapped.weblink.core;

/**
 * Fixed-size ring buffer. When wrapped is false the readable bytes are readPos..writePos; when
 * true they run from readPos to the end, then from 0 to writePos.
 */
public class CircularByteBuffer
{
	// the internal buffer where the data is stored
	private byte[] buffer = null;
	
	// the size of the buffer
	private int capacity;
	
	// the current read position in the buffer
	private int readPos = 0;
	
	// the current write position in the buffer
	private int writePos = 0;
	
	// flag indicating whether the write position has reached the end of
	// the buffer and we continue writing from the beginning of the buffer
	private boolean wrapped = false;

	public CircularByteBuffer(int size)
	{
		// allocate buffer 
		buffer = new byte[size];
		capacity = size;
	}
	
	// The number of bytes available in the CircularByteBuffer for reading out
	public int available()
	{
		int count = 0;
		if(!wrapped)
		{
			count = writePos - readPos;
		}
		else
		{
			// Data is split in two runs, e.g. capacity 10, readPos 7, writePos 3 gives 3 + 3 = 6
			// bytes.
			count = capacity - readPos + writePos;
		}
		return count;
	}

	public int skip(int count)
	{
		int skipped = 0;
		int avail = available();
		// Asking for more than is stored discards everything and reports only what was there.
		if(avail < count)
		{
			clear();
			skipped = avail;
		}
		else if(!wrapped)
		{
			int maxTotal = writePos;
			int newReadPos = readPos + count;
			newReadPos = Math.min(newReadPos, maxTotal);
			skipped = newReadPos - readPos;
			readPos = newReadPos;
		}
		else
		{
			if(count <= capacity - readPos)
			{
				skipped = count;
				readPos += count;
			}
			else
			{
				// read until the end of the buffer and continue reading from
				// start
				int size1 = capacity - readPos;
				
				readPos = 0;
				// Reading past the end leaves a single run starting at 0, so the buffer is no
				// longer wrapped.
				wrapped = false;
				
				int maxSize2 = writePos;
				int size2 = count - size1;
				size2 = Math.min(size2, maxSize2);
				readPos = size2;
				skipped = size1 + size2;
			}
		}
		
		return skipped;
	}
	
	// Read a number of bytes from the circular buffer without advancing the read position
	public int read(byte[] data, int offset, int count)
	{
		// Callers consume what was read with skip(copied); a null data array only reports how many
		// bytes would be copied.
		int copied = 0;
		if(!wrapped)
		{
			int maxTotal = writePos;
			int newReadPos = readPos + count;
			newReadPos = Math.min(newReadPos, maxTotal);
			
			copied = newReadPos - readPos;
			if(data != null)
			{
				System.arraycopy(buffer, readPos, data, offset, copied);
			}
		}
		else if(count <= capacity - readPos)
		{
			copied = count;
			if(data != null)
			{
				System.arraycopy(buffer, readPos, data, offset, copied);
			}
		}
		else
		{
			// read until the end of the buffer and continue reading from
			// start
			int size1 = capacity - readPos;
			if(data != null)
			{
				System.arraycopy(buffer, readPos, data, offset, size1);
			}

			int maxSize2 = writePos;
			int size2 = count - size1;
			size2 = Math.min(size2, maxSize2);
			if(data != null)
			{
				System.arraycopy(buffer, 0, data, offset + size1, size2);
			}
			copied = size1 + size2;
		}
		
		return copied;
	}

	// Write a number of bytes into the circular buffer
	public int write(byte[] data, int offset, int count)
	{
		int copied = 0;
		if(!wrapped)
		{
			if(count <= capacity - writePos)
			{
				// all data fits after the current write position
				int size1 = count - 0;

				// write to end of buffer
				System.arraycopy(data, offset, buffer, writePos, size1);
				copied = size1;
				writePos += size1;
			}
			else
			{
				// the data does not fit into the buffer
				int size1 = capacity - writePos;

				// write as much as possible to the end of the buffer
				System.arraycopy(data, offset, buffer, writePos, size1);

				//start at beginning and write as much as possible
				writePos = 0;
				wrapped = true;
				// After wrapping, writing stops at readPos; bytes that do not fit are dropped and
				// the return value tells how many were stored.
				int maxSize2 = Math.min(readPos, count - size1);
				int size2 = maxSize2 - writePos;
				System.arraycopy(data, offset + size1, buffer, writePos, size2);
				copied = size1 + size2;
				writePos += size2;
			}
		}
		else
		{
			// write from the current write position up to the read position
			int maxTotal = Math.min(readPos, writePos + count);
			int newWritePos = maxTotal - writePos;
			System.arraycopy(data, offset, buffer, writePos, newWritePos);
			
			copied = newWritePos;
			writePos += newWritePos;
		}
		
		return copied;
	}
	
	// Discard all the data stored in the circular buffer
	public void clear()
	{
		readPos = 0;
		writePos = 0;
		wrapped = false;
	}

	
}

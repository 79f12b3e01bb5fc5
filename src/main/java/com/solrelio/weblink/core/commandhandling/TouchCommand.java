/*
 * Reads a touch frame holding an int event type at 8, an int point count at 12 and 20-byte point
 * records from 16, each made of four ints and a float pressure.
 */
package com.solrelio.weblink.core.commandhandling;

import com.solrelio.weblink.core.DataBuffer;

public class TouchCommand extends Command
{
	public class TouchPoint
	{
		public int pointerId;
		public int x;
		public int y;
		public int flags;
		public float pressure;
	}
	
	public TouchCommand(DataBuffer _buffer)
	{
		super(_buffer);
	}
	
	public int getPointCount()
	{
		return buffer.getInt(12);
	}
	
	public int getEventType()
	{
		return buffer.getInt(8);
	}

	public TouchPoint getPoint(int i)
	{
		TouchPoint result = null;
		int nPointCount = getPointCount();
		// The index must fit both the declared count and the records actually present; size 56
		// holds (56-16)/20 = 2 records, so index 2 gives null even if the count is 3.
		if(i >= 0 && i < nPointCount && i < (buffer.getSize() - 16) / 20)
		{
			int pos = 16 + i*20;
			result = new TouchPoint();
			
			result.pointerId = buffer.getInt(pos);
			pos += 4;
			
			result.x = buffer.getInt(pos);
			pos += 4;
			
			result.y = buffer.getInt(pos);
			pos += 4;
			
			result.flags = buffer.getInt(pos);
			pos += 4;
			
			result.pressure = buffer.getFloat(pos);
		}
		
		return result;
	}	

}

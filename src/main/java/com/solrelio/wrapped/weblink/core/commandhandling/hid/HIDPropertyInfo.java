/*
 * Holds a property id, a group id and a raw ByteBuffer value, and reads the value according to the
 * type code in the top four bits of the id. Each getter compares the masked type with its own code
 * and throws IllegalArgumentException on a mismatch. Otherwise it does an absolute read from index
 * 0, which leaves the buffer position alone. toString picks the getter by the same codes, and
 * equals compares the ids plus the buffer contents.
 */
package com.solrelio.wrapped.weblink.core.commandhandling.hid;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class HIDPropertyInfo
{
	private short id;
	private short groupId;
	private ByteBuffer value = null;

	// the upper four bits of an id hold the value type
	public static short maskType(short id)
	{
		// Only bits 12 to 15 survive. Because the result is a short, codes with the top bit set
		// come out negative: id 0xA005 masks to 0xA000, which is -24576.
		return (short) (id & 0xF000);
	}

	public short getType()
	{
		return maskType(id);
	}
	
	public byte getByte()
	{
		if (getType() != 4096)
			throw new IllegalArgumentException("Id doesn't match the expected type byte");
		
		return value.get(0);
	}

	public double getDouble()
	{
		if (getType() != -24576)
			throw new IllegalArgumentException("Id doesn't match the expected type float");
		
		return value.getDouble(0);
	}

	public float getFloat()
	{
		if (getType() != -28672)
			throw new IllegalArgumentException("Id doesn't match the expected type float");
		
		return value.getFloat(0);
	}

	@Override 
	public boolean equals(Object otherObj)
	{
		if(!(otherObj instanceof HIDPropertyInfo))
			return false;
		
		HIDPropertyInfo other = (HIDPropertyInfo)otherObj;
		// Two values match only when both are null, or when both have the same limit and the same
		// whole backing array, so bytes past the limit also count.
		return id == other.id && groupId == other.groupId
				&& (value == null ? other.value == null
						: other.value != null && value.limit() == other.value.limit()
								&& Arrays.equals(value.array(), other.value.array()));
	}

	@Override
	public int hashCode()
	{
		// Leaving value out stays consistent with equals, because objects that are equal always
		// share id and groupId.
		return 31 * id + groupId;
	}
	
	public int getInt()
	{
		if (getType() != 20480)
			throw new IllegalArgumentException("Id doesn't match the expected type int");
		
		return value.getInt(0);
	}

	public long getLong()
	{
		short type = getType();
		// Two codes, 0x7000 (28672) and 0x8000 (-32768 as a short), both read an eight-byte long.
		if (type != 28672 && type != -32768)
			throw new IllegalArgumentException("Id doesn't match the expected type long");
		
		return value.getLong(0);
	}

	public short getShort()
	{
		if (getType() != 12288)
			throw new IllegalArgumentException("Id doesn't match the expected type short");
		
		return value.getShort(0);
	}

	public short getUnsignedByte()
	{
		if (getType() != 8192)
			throw new IllegalArgumentException("Id doesn't match the expected type byte");
		
		short result = value.get(0);
		// A stored 0xFF reads back as -1, and masking with 0x00FF turns it into 255.
		result &=  0x00FF;
		
		return result;
	}

	public long getUnsignedInt()
	{
		if (getType() != 24576)
			throw new IllegalArgumentException("Id doesn't match the expected type unsigned int");
		
		long result = value.getInt(0);
		// The mask clears the sign-extended upper 32 bits, so a stored -1 becomes 4294967295.
		result &= 0xFFFFFFFFL;
		
		return result;
	}

	public int getUnsignedShort()
	{
		if (getType() != 16384)
			throw new IllegalArgumentException("Id doesn't match the expected type unsigned short");
		
		int result = value.getShort(0);
		result &= 0xFFFF;
		
		return result;
	}

	@Override 
	public String toString()
	{
		switch(maskType(id))
		{
		case 4096:
			return  Byte.toString(getByte());
		case -24576:
			return  Double.toString(getDouble());
		case -28672:
			return Float.toString(getFloat());
		case 20480:
			return Integer.toString(getInt());
		case 28672:
		case -32768:
			return Long.toString(getLong());
		case 12288:
			return Short.toString(getShort());
		case 8192:
			return Short.toString(getUnsignedByte());
		case 24576:
			return Long.toString(getUnsignedInt());
		case 16384:
			return Integer.toString(getUnsignedShort());
		case -20480:
			// Decodes the entire backing array as UTF-8, whatever the position and limit are.
			return new String(value.array(), StandardCharsets.UTF_8);
		case -16384:
			return Arrays.toString(value.array());
		default:
            throw new IllegalArgumentException("Unsupported type Id");
		}
	}
}

/*
 * Builds a type-1 frame whose payload holds left at 8, top at 12, bottom at 16, the caller's type
 * at 20, then the source ByteBuffer's remaining bytes from 24.
 */
package com.solrelio.weblink.core.commandhandling;

import java.nio.ByteBuffer;

public class FillRectangleCommand extends Command
{
	public FillRectangleCommand(int type, int left, int top, int bottom, ByteBuffer buffer)
	{
		super((short) 1, 4 + 4 + 4 + 4 + buffer.limit() - buffer.position());
		if (isValid())
		{
		    this.buffer.setInt(8, left);
		    this.buffer.setInt(12, top);

		    this.buffer.setInt(16, bottom);
		    this.buffer.setInt(20, type);

		    // The bulk get moves the source buffer's position to its limit, so the byte count is
		    // taken before this call.
		    buffer.get(this.buffer.getData(), this.buffer.getOffset() + 8 + 4 + 4 + 4 + 4, buffer.limit() - buffer.position());
		}
	}

}

package com.solrelio.wrapped.weblink.core.commandhandling;

import com.solrelio.wrapped.weblink.core.DataBuffer;

public class BrowserCommand extends Command {

    public BrowserCommand(DataBuffer buffer) {
        super(buffer);
    }

    // The sub type is the first byte after the header
    public byte getSubType()
    {
        // Reads offset 8, so the payload must hold at least one byte.
        return this.buffer.getByte(Command.headerSize);
    }
}

package com.solrelio.wrapped.weblink.core.commandhandling;

import com.solrelio.wrapped.weblink.core.DataBuffer;

/**
 * Buffer layout: 'W','L', a 2-byte command id at offset 2, a 4-byte payload length at offset 4,
 * then the payload.
 */
public class Command {

    // The buffer holding the command header and its payload.
    protected DataBuffer buffer;

    /**
     * Creates a new command wrapper.
     */
    public Command(DataBuffer buffer) {
        this.buffer = buffer;
    }

    /**
     * Searches the specified data for a valid command header signature.
     *
     * @param data   the data where to search for a signature
     * @param offset the offset within the data, from where to start searching
     * @param length the number of bytes to use
     *
     * @return the position of the signature or -1, if the signature wasn't found.
     */
    public static int findHeader(byte []data, int offset, int length) {
        int signatureOffset = -1;

        if(data != null && length > 0) {
            // Stops at the first 'W','L' pair that still has a full 8-byte header after it; length
            // >= 8 keeps data[offset + 1] in range.
            while(length >= 8 && (data[offset] != 'W' || data[offset + 1] != 'L')) {
                offset++;
                length--;
            }

            // No match, or a match with fewer than 8 bytes left, yields -1.
            if(length >= 8) {
                signatureOffset = offset;
            }
        }

        return signatureOffset;
    }

    /**
     * Handy function to expose the 2-bytes that provide information about the command type.
     */
    public short getCommandId() {
        // Returns -1 rather than reading the id from a buffer that fails the marker or length
        // check.
        return (Command.isValidBuffer(this.buffer)) ? this.buffer.getShort(2) : -1;
    }

    /**
     * Returns the associated buffer of the command
     */
    public DataBuffer getBuffer() {
        return this.buffer;
    }

    /**
     * Makes sure that the header is valid and that the embedded data length is correct.
     */
    public boolean isValid() {
        return Command.isValidBuffer(this.buffer);
    }

    public Command(short commandId, int length) {
        try {
            // the header is followed by the command data
            this.buffer = new DataBuffer(Command.headerSize + length);

            //WL = 0x574C
            this.buffer.setByte(0, (byte)'W');
            this.buffer.setByte(1, (byte)'L');
            this.buffer.setShort(2, commandId);
            // The length counts only the payload, e.g. 6 for KeyboardCommand gives a 14-byte
            // buffer.
            this.buffer.setInt(4, length);
        }
        catch (Exception ignore) {
            // After any exception the command is left with a null buffer.
            this.buffer = null;
        }
    }

    // Returns true if the given buffer is valid (i.e. has the right marker), otherwise false
    public static final boolean isValidBuffer(DataBuffer buf) {
        boolean result = false;

        if(buf.remaining() >= Command.headerSize) {
            byte b0 = buf.getByte(0);
            byte b1 = buf.getByte(1);
            int len = buf.getInt(4);

            // The stored length must equal the bytes after the header exactly; extra or missing
            // bytes both fail.
            if(b0 == 'W' && b1 == 'L' && len == (buf.remaining() - Command.headerSize)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Returns the command id (assumes a valid header)
     */
    public static short readCommandId(DataBuffer buf) {
        // Checks only the size, not the 'W','L' marker.
        return (buf.remaining() >= Command.headerSize) ? buf.getShort(2) : -1;
    }

    /**
     * Returns the length of the embedded data (assumes a valid header)
     */
    public static int readLength(DataBuffer buf) {
        return (buf.remaining() >= Command.headerSize) ? buf.getInt(4) : -1;
    }

    public static final int headerSize = 8;
}

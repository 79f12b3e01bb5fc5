package com.solrelio.wrapped.weblink.core.commandhandling;

import com.solrelio.wrapped.weblink.core.DataBuffer;

import java.util.Arrays;

// SessionHandshakeCommand carries connection handshake
// data which is used to identify WebLink connection.
public class SessionHandshakeCommand extends Command {
    // Creates a read-only instance of SessionHandshakeCommand.
    public SessionHandshakeCommand(DataBuffer buffer) {
        super(buffer);
    }

    // Creates new instance of the command with specified payload.
    public SessionHandshakeCommand(byte []handshake, boolean isReply, boolean isAnnounce, boolean isSet) {
        // Payload is a 4-byte intention word followed by 32 handshake bytes, for a total of 8 + 4
        // + 32 = 44 bytes.
        super(
            (short)0xFE,
            ESessionCommandIntention.getHeaderSize() + 32
        );

        if (isValid()) {
            int intention = 0;
            if (isReply) {
                // Flags combine freely; a reply that also announces stores 0x80000001.
                intention |= ESessionCommandIntention.SCI_Reply.getValue();
            }

            if (isAnnounce) {
                intention |= ESessionCommandIntention.SCI_Announce.getValue();
            }

            if (isSet) {
                intention |= ESessionCommandIntention.SCI_Set.getValue();
            }

            this.buffer.setInt(Command.headerSize, intention);
            // A null handshake leaves the 32 data bytes unwritten. A non-null one must hold at
            // least 32 bytes or arraycopy throws.
            if(handshake != null) {
                System.arraycopy(
                        handshake,0,
                        this.buffer.getData(),
                        Command.headerSize + ESessionCommandIntention.getHeaderSize(),
                        32);
            }
        }
    }

    /// Gets the handshake data
    public byte[] getHandshakeData() {
        // Returns a copy, so changing the result does not touch the buffer.
        return Arrays.copyOfRange(
                        this.buffer.getData(),
                        Command.headerSize + ESessionCommandIntention.getHeaderSize(),
                        Command.headerSize + ESessionCommandIntention.getHeaderSize() + 32);
    }

    // Retrieves the announce header from the buffer.
    public boolean isAnnounce() {
        // The intention word sits right after the header at offset 8.
        return (this.buffer.getInt(Command.headerSize) & ESessionCommandIntention.SCI_Announce.getValue()) != 0;
    }

    // Retrieves the reply header from the buffer.
    public boolean isReply() {
        return (this.buffer.getInt(Command.headerSize) & ESessionCommandIntention.SCI_Reply.getValue()) != 0;
    }

    // Retrieves the set header from the buffer.
    public boolean isSet() {
        return (this.buffer.getInt(Command.headerSize) & ESessionCommandIntention.SCI_Set.getValue()) != 0;
    }

    public enum ESessionCommandIntention {
        SCI_None(0x00),									//!< None - neutral value
        SCI_Announce(0x01 << 0),							//!< sender is considering the session
        SCI_Set(0x01 << 1),								//!< receive side sets client/server pair of identities
        /**
         * Bit 31 makes the int negative (0x80000000), so test it with a mask, never with a sign or
         * greater-than check.
         */
        SCI_Reply(0x01 << 31);							//!< replies to announce message

        private final int value;
        ESessionCommandIntention(int value) {
            this.value = value;
        }

        /**
         * Size in bytes of the intention word that comes before the handshake data.
         */
        public static int getHeaderSize() {
            return 4;
        }

        public int getValue() {
            return value;
        }
    };
}

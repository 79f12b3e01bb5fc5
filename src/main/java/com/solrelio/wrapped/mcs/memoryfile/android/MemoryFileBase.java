/*
 * Wraps an Android shared memory file split into a header of five fixed-size slots and a data area
 * that starts at dataOffset. Slot 0 holds the service PID, slot 1 the client PID, slot 2 the
 * writer's running writtenSize, slot 3 the reader's readSize and slot 4 its readOffset; the reader
 * and writer subclasses exchange data through these slots. The sizes are static, so every instance
 * in the process shares one layout. On an IO failure the helpers log the exception, then return 0
 * or write nothing instead of throwing.
 */
package com.solrelio.wrapped.mcs.memoryfile.android;

import android.os.MemoryFile;

import com.solrelio.wrapped.mcs.logger.MCSLogger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

public class MemoryFileBase {
    protected MemFileTransportLayer.EProcessMode processMode;
    protected MemoryFile memoryFile;
    protected ByteBuffer headerBuffer;
    protected IntBuffer headerInts;
    protected EFileMode fileMode;
    protected static int memorySize;
    protected static int slotSize;
    protected static int dataOffset;
    private ByteBuffer pidBuffer;

    /**
     * Reuses one scratch buffer for PID slots. It allocates a new one only when none exists yet or
     * the current one is smaller than slotSize.
     */
    private ByteBuffer pidBuffer() {
        if (pidBuffer == null || pidBuffer.capacity() < slotSize) {
            pidBuffer = ByteBuffer.allocate(slotSize);
        }
        return pidBuffer;
    }

    protected enum EFileMode {
        WRITE,
        READ

    }

    // Resets the header for Read/Write files
    private void resetHeader() {
        // Without an open file there is nothing to reset. A write file zeroes only slot 2, and a
        // read file zeroes slots 3 and 4 in one two-slot write, so each side clears only its own
        // counters.
        if (memoryFile != null) {
            //Reset writtenSize, readSize and readOffset accordingly
            headerBuffer.clear();
            if (fileMode == EFileMode.WRITE) {
                headerBuffer.putInt(slotSize * 2, 0);
                writeHeader(headerBuffer, slotSize * 2, slotSize * 2, slotSize);
            } else if (fileMode == EFileMode.READ) {
                headerBuffer.putInt(slotSize * 3, 0);
                headerBuffer.putInt(slotSize * 4, 0);
                writeHeader(headerBuffer, slotSize * 3, slotSize * 3, slotSize * 2);

            }
        }
    }

    /**
     * Returns how many of size bytes fit between offset and the end of the data area, e.g.
     * memorySize 100, offset 90 and size 20 give 10. A request that fits is returned unchanged.
     */
    protected int clampLength(int size, int offset) {
        return offset + size > memorySize? (memorySize - offset) : size;
    }

    protected void cleanUp() {
        if (memoryFile != null) {
            System.out.println("cleanUp():- ProcessMode: " + processMode.name() + " FileMode: " + fileMode.name());
            //Write PIDs on exit
            if (processMode == MemFileTransportLayer.EProcessMode.CLIENT) {
                writeClientPID(0);
            } else if (processMode == MemFileTransportLayer.EProcessMode.SERVICE) {
                writeServicePID(0);
            }

            // The PID and header writes go through the file, so they must run before close.
            resetHeader();

            try {
                // Marking the memory purgeable lets the system reclaim its pages under memory
                // pressure.
                memoryFile.allowPurging(true);
            } catch (IOException e) {
                MCSLogger.logException(e);
            }

            memoryFile.close();
        }
    }

    protected int getClientPID() {
        // Get PID from the header
        int retPID = 0;
        // pidBuffer() must run first because it is what assigns the field used below. clear resets
        // the position, so getInt reads the first four bytes of the slot.
        pidBuffer().clear();

        try {
            memoryFile.readBytes(pidBuffer.array(), slotSize * 1, 0, slotSize);
            retPID = pidBuffer.getInt();
        } catch (IndexOutOfBoundsException e) {
            MCSLogger.logException(e);
        } catch (IOException e) {
            MCSLogger.logException(e);
        }

        System.out.println("getClientPID() - retPID: " + retPID);
        return retPID;
    }

    protected int getServicePID() {
        // Get PID from the header
        int retPID = 0;
        pidBuffer().clear();

        try {
            memoryFile.readBytes(pidBuffer.array(), slotSize * 0, 0, slotSize);
            retPID = pidBuffer.getInt();
        } catch (IOException e) {
            MCSLogger.logException(e);
        }

        System.out.println("getServicePID() - retPID: " + retPID);
        return retPID;
    }

    protected int readData(byte[] buffer, int bufferSize) {
        // Overridden by the reader
        return 0;
    }

    /**
     * srcOffset is relative to the data area, and adding dataOffset keeps reads out of the header.
     * Returns the count from MemoryFile, or 0 after an IO failure.
     */
    protected int readBytesAt(byte[] buffer, int dstOffset, int srcOffset, int length) {
        int readRet = 0;

        try {
            readRet = memoryFile.readBytes(buffer, srcOffset + dataOffset, dstOffset, length);
        } catch (IOException e) {
            MCSLogger.logException(e);
        }

        return readRet;
    }

    protected int readHeader(ByteBuffer dstBuffer) {
        int readRet = 0;

        try {
            // Copies all five header slots to the start of the buffer's backing array, so slot n
            // lands at byte slotSize * n. The buffer must hold at least slotSize * 5 bytes.
            readRet = memoryFile.readBytes(dstBuffer.array(), slotSize * 0, 0, slotSize * 5);
        } catch (IOException e) {
            MCSLogger.logException(e);
        }

        return readRet;
    }

    protected void writeClientPID(int wPid) {
        pidBuffer().clear();
        // The int view puts wPid, big-endian, in the first four bytes of the scratch buffer; the
        // whole buffer then goes to slot 1.
        pidBuffer.asIntBuffer().put(wPid);
        System.out.println("writeClientPID() - wPid: " + wPid);

        try {
            memoryFile.writeBytes(pidBuffer.array(), 0, slotSize * 1, slotSize);
        } catch (IOException e) {
            MCSLogger.logException(e);
        }
    }

    protected void writeData(byte[] buffer, int bufferSize) {
        // Overridden by the writer
    }

    protected void writeBytesAt(byte[] buffer, int srcOffset, int dstOffset, int length) {
        try {
            memoryFile.writeBytes(buffer, srcOffset,dstOffset + dataOffset, length);
        } catch (IOException e) {
            MCSLogger.logException(e);
        }
    }

    /**
     * Copies length bytes from the buffer's array at srcOffset to file offset size. Callers pass
     * the same value for both, so each slot keeps its header position.
     */
    protected void writeHeader(ByteBuffer dstBuffer, int srcOffset, int size, int length) {
        try {
            memoryFile.writeBytes(dstBuffer.array(), srcOffset,size, length);
        } catch (IOException e) {
            MCSLogger.logException(e);
        }
    }

    protected void writeServicePID(int wPid) {
        pidBuffer().clear();
        pidBuffer.asIntBuffer().put(wPid);
        System.out.println("writeServicePID() - wPid: " + wPid);

        try {
            memoryFile.writeBytes(pidBuffer.array(), 0, slotSize * 0, slotSize);
        } catch (IOException e) {
            MCSLogger.logException(e);
        }
    }
}

/*
 * Appends bytes to the shared ring buffer and publishes them by advancing writtenSize in the
 * header. Each call reads the header, restarts both counters when the reader has caught up, then
 * writes from writePos. It wraps once to the start of the data area if the data runs past the end.
 * Before each chunk it polls the reader's offset until the target region is free and gives up
 * after about ten seconds; only a completed write updates the header.
 */
package com.solrelio.wrapped.mcs.memoryfile.android;

import com.solrelio.wrapped.mcs.logger.MCSLogger;

public class MemoryFileWriter extends MemoryFileBase {
    /**
     * Offset of the next write within the data area. It persists between calls and is reset on
     * cleanup or when the counters restart.
     */
    private int writePos;

    private boolean isOverflow(int a, int b) {
        return a + b < 0;
    }

    /**
     * True when the reader has consumed everything written and something was written, e.g. both
     * counters at 40. Two zero counters give false.
     */
    private boolean isFull(int writtenSize, int readSize) {
        return writtenSize == readSize && writtenSize != 0;
    }

    private boolean hasSpace(int size, int readOffset) {
        // The reader's offset must not lie inside the region about to be written
        return (readOffset == 0 && writePos == 0) || (readOffset < writePos || writePos + size < readOffset);
    }


    @Override
    protected void cleanUp() {
        writePos = 0;
        super.cleanUp();
    }

    @Override
    protected void writeData(byte[] buffer, int bufferSize) {
        System.out.println("writeData():- ProcessMode: " + processMode.name() + " FileMode: " + fileMode.name() + " FileName via getClass().getCanonicalName(): " +
                memoryFile.getClass().getCanonicalName() + " FileHandler: " + memoryFile.toString());

        // Data larger than the whole data area is dropped without any write.
        if (bufferSize > memorySize) {
            return;
        }

        int writtenSize;
        int writtenSizeTmp;
        int readSize1;
        int readOffsetTmp;
        int clientPIDTmp;

        headerBuffer.clear();
        readHeader(headerBuffer);
        writtenSizeTmp = headerBuffer.getInt(slotSize * 2);
        readSize1 = headerBuffer.getInt(slotSize * 3);
        readOffsetTmp = headerBuffer.getInt(slotSize * 4);

        getClientPID();
        getServicePID();
        int servicePIDTmp = headerInts.get(0);
        clientPIDTmp = headerInts.get(1);
        System.out.println("servicePID: " + servicePIDTmp + " clientPID: " + clientPIDTmp + " writtenSize: " + writtenSizeTmp + " readSize: " + readSize1 + " readOffset: " + readOffsetTmp);

        boolean haveToResetHeader = false;

        // Restarts the counters and writing at offset 0; readSize and readOffset are cleared in
        // the header below.
        if (isFull(writtenSizeTmp, readSize1)) {
            writePos = 0;
            writtenSizeTmp = 0;
            readOffsetTmp = 0;
            haveToResetHeader = true;
        }

        // writtenSize wraps past MAX_VALUE to the overflow amount, e.g. MAX_VALUE - 3 plus 8
        // stores 5, which the reader turns back into 8 pending.
        if(isOverflow(writtenSizeTmp, bufferSize) ) {
            writtenSize = (Integer.MAX_VALUE - writtenSizeTmp) ;
            writtenSize = bufferSize - writtenSize;
            writtenSizeTmp = writtenSize;
        } else {
            writtenSizeTmp += bufferSize;
        }

        //Clamp size and write
        int newBufferSize = bufferSize;
        // The first chunk stops at the end of the data area, and the remainder goes to offset 0 on
        // the next pass.
        newBufferSize = clampLength(newBufferSize, writePos);

        int readMarker = readOffsetTmp;
        int srcOffset = 0;
        int writeSize = 0;
        // Saved so a timed-out or interrupted write leaves writePos where it was.
        int startPos = writePos;

        while (true) {
            // Wait for the space in the buffer to be available

            // Before writing check the pos
            int sleep = 0;

            while (true) {
                if (hasSpace(newBufferSize, readMarker)) {
                    break;
                }

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    MCSLogger.logException(e);
                    Thread.currentThread().interrupt();
                    writePos = startPos;
                    return;
                }

                sleep += 100;

                // Polling every 100 ms, this gives up once more than 10000 ms have passed. It
                // returns before the header is updated, so none of this call's bytes are
                // published.
                if (sleep > 10000) {
                    writePos = startPos;
                    return;
                }

                // Re-read the stream header and set readMarker
                headerBuffer.clear();
                readHeader(headerBuffer);
                readMarker = headerInts.get(4);
            }

            //Safe to write
            writeBytesAt(buffer, srcOffset, writePos, newBufferSize);
            writePos += newBufferSize;
            srcOffset += newBufferSize;

            writeSize += newBufferSize;

            if (writeSize == bufferSize) {
                break;
            }

            // Reached only when the first chunk was clamped. The rest starts at the beginning of
            // the data area and is checked against the reader again.
            writePos = 0;
            newBufferSize = bufferSize - writeSize;

            if ((writeSize) >= bufferSize) {
                break;
            }
        }

        //Write the write information into the header
        int readSlotSize = 1;
        headerBuffer.clear();
        // readSlotSize 3 extends the header write over slots 3 and 4 so the cleared readSize and
        // readOffset are stored too.
        if (haveToResetHeader == true) {
            headerBuffer.putInt(slotSize * 3, 0);
            headerBuffer.putInt(slotSize * 4, 0);
            readSlotSize = 3;
        }

        // Unless the counters were restarted, only the writtenSize slot is rewritten, leaving the
        // reader's slots untouched.
        headerBuffer.putInt(slotSize * 2, writtenSizeTmp);
        writeHeader(headerBuffer, slotSize * 2, slotSize * 2, slotSize * readSlotSize);
        System.out.println("To File writtenSize: " + writtenSizeTmp);

        headerBuffer.clear();
        // Reads the header back only to log the stored value.
        readHeader(headerBuffer);
        System.out.println("To File writtenSize from Byte: " + headerBuffer.getInt(slotSize * 2));
    }

}

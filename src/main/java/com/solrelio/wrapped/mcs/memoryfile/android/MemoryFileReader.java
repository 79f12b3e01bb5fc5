/*
 * Consumes bytes the writer has placed in the shared ring buffer. Each call reads the header and
 * works out the pending count from the gap between writtenSize and readSize. It then copies those
 * bytes from readOffset onward, wrapping at most once to the data start, and stores the new
 * readSize and readOffset back into the header.
 */
package com.solrelio.wrapped.mcs.memoryfile.android;

public class MemoryFileReader extends MemoryFileBase {

    /**
     * Detects int wraparound, e.g. MAX_VALUE - 1 plus 4 turns negative.
     */
    private boolean isOverflow(int a, int b) {
        return a + b < 0;
    }


    private void updateReadState(int readSize, int readOffset) {

        // Both counters sit in adjacent slots, so one two-slot write from slot 3 stores them
        // together.
        headerBuffer.clear();
        headerBuffer.putInt(slotSize * 3, readSize);
        headerBuffer.putInt(slotSize * 4, readOffset);
        writeHeader(headerBuffer, slotSize * 3, slotSize * 3, slotSize * 2);
    }


    @Override
    protected void cleanUp() {
        super.cleanUp();
    }

    @Override
    public int readData(byte[] buffer, int bufferSize) {
        System.out.println("readData():- ProcessMode: " + processMode.name() + " FileMode: " + fileMode.name() + " FileName via getClass().getCanonicalName(): " +
                memoryFile.getClass().getCanonicalName() + " FileHandler: " + memoryFile.toString());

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
        System.out.println("From File writtenSizeTmp: " + headerBuffer.getInt(slotSize * 2));
        getClientPID();
        getServicePID();
        int servicePIDTmp = headerBuffer.getInt(slotSize * 0);
        clientPIDTmp = headerBuffer.getInt(slotSize * 1);
        System.out.println("servicePID: " + servicePIDTmp + " clientPID: " + clientPIDTmp + " writtenSize: " + writtenSizeTmp + " readSize: " + readSize1 + " readOffset: " + readOffsetTmp);

        // Pending bytes capped by the caller's buffer, e.g. writtenSize 50, readSize 30 and
        // bufferSize 8 give 8.
        int newBufferSize = Math.min(bufferSize, Math.abs(writtenSizeTmp - readSize1));

        // Nothing is pending, so the call returns without touching the header.
        if (writtenSizeTmp == readSize1) { return 0; }

        //Reset the sizes if we have passed the max value else check for readSize greater than writtenSize
        if (isOverflow(readSize1, newBufferSize) || writtenSizeTmp < readSize1) {
            // e.g. readSize MAX-3 and writtenSize 5 give 8 pending bytes.
            writtenSize = writtenSizeTmp;
            //Writer has wrapped around to the start, i.e. writtenSize is less than readSize
            writtenSize = Integer.MAX_VALUE - readSize1 + writtenSize;
            newBufferSize = Math.min(bufferSize, writtenSize);
            // readSize1 drops below writtenSize by the pending count, e.g. writtenSize 5 with 8
            // pending gives -3. Reading all 8 brings it back to 5, and the comparison below takes
            // the read path.
            readSize1 = writtenSizeTmp - writtenSize;
        }

        int readLength;
        int totalReadSize = 0;

        if (writtenSizeTmp > readSize1) {
            readLength = newBufferSize;
            readLength = clampLength(readLength, readOffsetTmp);

            // Runs at most two passes: one up to the end of the data area and, if bytes remain,
            // one from offset 0. For example, with memorySize 100, readOffset 90 and 20 pending,
            // it reads 10 bytes and then 10 more from the start.
            boolean firstMem = true;
            while (firstMem) {
                firstMem = false;

                int readSize = 0;
                // Repeats until readLength bytes arrive, advancing every counter by the count
                // actually read.
                do {
                    int readRet;
                    readRet = readBytesAt(buffer, totalReadSize, readOffsetTmp, readLength - readSize);
                    readOffsetTmp += readRet;
                    totalReadSize += readRet;
                    readSize1 += readRet;
                    readSize += readRet;
                } while (readSize < readLength);

                //Allow the reader to wrap around to the start of the buffer if it has to
                if(totalReadSize < newBufferSize) {
                    readOffsetTmp = 0;
                    firstMem = true;
                    readLength = newBufferSize - totalReadSize;
                }
            }
        }

        //Write the read information into the header
        if (readSize1 < 0) { readSize1 += Integer.MAX_VALUE; }
        updateReadState(readSize1, readOffsetTmp);
        return totalReadSize;
    }

}

package com.solrelio.wrapped.weblink.utils;

import com.solrelio.wrapped.weblink.core.DataBuffer;

public class AIDLUtils {

    /**
     * Definition of a handler to transfer buffer chunks through AIDL.
     */
    public interface AIDLTransferHandler {
        /**
         * Method to be called to transfer the buffer contents in chunks.
         *
         * @param rawBuffers the chunked buffer
         * @param dataLenths chunk data lengths
         * @param count      number of chunks
         * @param totalSize  the original data size (before chunking)
         */
        void onChunks(byte[][] rawBuffers, int[] dataLenths, int count, int totalSize);

        /**
         * Method to be called to transfer the buffer contents.
         * @param data data to be transferred
         * @param offset data offset
         * @param length data length
         */
        void onBuffer(byte[] data, int offset, int length);
    }

    /**
     * Throws on a null handler and returns false on a null buffer, otherwise true. Payloads above
     * 32 KiB are read out of dataBuffer in chunks. Smaller ones are passed as a copy.
     */
    public static boolean sendBuffer(AIDLTransferHandler transferHandler, DataBuffer dataBuffer)
    {
        if(transferHandler == null)
        {
            throw new IllegalArgumentException("handler cannot be null.");
        }
        
        if(dataBuffer == null)
        {
            return false;
        }

        // Check if we can transfer the command in single buffer
        final int IPC_MAX_TRANS_SIZE = 32 * 1024;
        // A payload of exactly 32768 bytes still goes in a single buffer.
        if(dataBuffer.remaining() > IPC_MAX_TRANS_SIZE)
        {
            // We need to send it in pieces
            int totalData = dataBuffer.remaining();
            // Rounds up. For example, 70000 bytes gives 3 chunks of 32768, 32768 and 4464 bytes.
            int bufCount = (totalData + IPC_MAX_TRANS_SIZE - 1) / IPC_MAX_TRANS_SIZE;

            // Initialize the buffers where to store the pieces
            byte[][] bufArray = new byte[bufCount][IPC_MAX_TRANS_SIZE];
            int lastPieceSize[] = new int[bufCount];

            // Copy the individual pieces
            int piece;
            for (piece = 0; piece < bufCount; ++piece)
            {
                lastPieceSize[piece] = dataBuffer.read(bufArray[piece], 0, bufArray[piece].length);
                // If a read returns nothing, the loop stops early. The remaining lengths stay 0,
                // but count still reports bufCount.
                if(lastPieceSize[piece] <= 0)
                {
                    break;
                }
            }

            // Send the command
            transferHandler.onChunks(bufArray, lastPieceSize, bufCount, totalData);
        }
        else
        {
            // We can send through one buffer
            DataBuffer data = dataBuffer.copy();
            transferHandler.onBuffer(data.getData(), data.getReadOffset(), data.remaining());
        }

        return true;
    }
}

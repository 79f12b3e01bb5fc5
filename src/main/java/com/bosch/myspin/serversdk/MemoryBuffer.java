package com.bosch.myspin.serversdk;

import java.io.IOException;

/**
 * A memory buffer facade.
 *
 * Possible backings:
 *      <ul>
 *          <li>{@link android.os.SharedMemory}</li>
 *          <li>{@link java.io.OutputStream}</li>
 *      </ul>
 */
public interface MemoryBuffer {
    /**
     * Get the size of buffer
     * @return size
     */
    int getSize();

    /**
     * Get the address of the underlying memory
     * @return memory address
     */
    long getAddress();

    /**
     * Write byte array to underlying buffer
     * @param buf bytes to be copied into the buffer
     */
    void write(byte[] buf) throws IOException;

    /**
     * Releases the underlying buffer.
     *
     * From now on, the methods:
     * <ul>
     *     <li>{@link #getAddress()}</li>
     *     <li>{@link #write(byte[])}</li>
     *     <li>{@link #getSize()}</li>
     * </ul>
     * may fail.
     */
    void release();
}

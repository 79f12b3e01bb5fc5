/*
 * Wraps a SharedMemory region as a MemoryBuffer. Construction maps the region read-write and
 * records its size and native address. write copies bytes from the start of the mapping, and
 * release unmaps it once. The class needs API level 27 or higher.
 */
package com.bosch.myspin.serversdk;

import android.os.SharedMemory;
import android.system.ErrnoException;

import androidx.annotation.RequiresApi;

import com.bosch.myspin.serversdk.compression.NativeCompressionHandler;
import com.bosch.myspin.serversdk.utils.Logger;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Holds the {@link android.os.SharedMemory} based {@link MemoryBuffer} implementation.
 */
public final class MemoryReaderWriterFactory {
    public static final int DEFAULT_FLAGS = 0;
    private static final Logger.LogComponent logComponent = Logger.LogComponent.ScreenCapturing;

    static void logError(Exception e) {
        Logger.logError(logComponent, "MemoryReaderWriterFactory, ", e);
    }

    /**
     * A {@link MemoryBuffer} subclass - a wrapper around Android's
     * {@link android.os.SharedMemory} object.
     */
    @RequiresApi(api = 27)
    static final class SharedMemoryBuffer implements MemoryBuffer {

        /**
         * Stays -1 only when mapping fails, and then the constructor throws anyway.
         */
        private int size = -1;
        private ByteBuffer buffer;
        private long address;

        /**
         * Creates a new {@link SharedMemoryBuffer} object.
         * @param memory {@link SharedMemory} object instance
         * @throws IOException if {@link SharedMemory}'s {@link SharedMemory#mapReadWrite()}
         * method throws an {@link ErrnoException}
         */
        SharedMemoryBuffer(SharedMemory memory) throws IOException {
            try {
                // A mapping error arrives as ErrnoException; it is logged and rethrown as
                // IOException, so the caller never gets a half-built buffer.
                buffer = memory.mapReadWrite();
                size = memory.getSize();
                address = NativeCompressionHandler.getBufferAddressNative(buffer);
            } catch (final ErrnoException e) {
                logError(e);
                throw new IOException(e);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getSize() {
            return size;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public long getAddress() {
            return address;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void write(final byte[] rawPixelData) {
            ((Buffer) buffer).clear();
            // clear has just reset the position to 0, so each write starts at the beginning of the
            // region. An array longer than the mapped size makes put throw
            // BufferOverflowException.
            buffer.put(rawPixelData);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void release() {
            // The field is nulled after unmapping, so a second release does nothing; later write
            // calls then find the buffer null.
            ByteBuffer thisBuf = this.buffer;
            if (thisBuf != null) {
                release(thisBuf);
                this.buffer = null;
            }
        }

        private void release(ByteBuffer buffer) {
            SharedMemory.unmap(buffer);
        }
    }
}

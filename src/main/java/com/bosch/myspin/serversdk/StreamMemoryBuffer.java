package com.bosch.myspin.serversdk;

import java.io.IOException;

/**
 * A {@link MemoryBuffer}, which is backed by {@link StreamSource}.
 */
final class StreamMemoryBuffer implements MemoryBuffer {
    final StreamSource source;

    StreamMemoryBuffer(StreamSource source) {
        // Size, address and writes all go to this source, so the buffer reflects whatever the
        // source currently holds.
        this.source = source;
    }

    @Override
    public int getSize() {
        return source.getSize();
    }

    @Override
    public long getAddress() {
        return source.getAddress();
    }

    @Override
    public void write(final byte[] rawPixelData) throws IOException {
        source.getOutputStream().write(rawPixelData);
    }

    /**
     * Leaves the source and its stream open. Their lifetime belongs to whoever owns the source.
     */
    @Override
    public void release() {
        // nothing to release for a stream
    }
}

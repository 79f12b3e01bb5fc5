/*
 * Passes the data layer's reads to one shared-memory file and its writes to another. Closing
 * cleans up both files.
 */
package com.solrelio.wrapped.mcs.memoryfile.android;

import com.solrelio.wrapped.mcs.common.MCSDataLayerBase;

public class MemFileTransportLayer extends MCSDataLayerBase {

    public enum EProcessMode {
        CLIENT,
        SERVICE,
    }

    private MemoryFileBase readFile;
    private MemoryFileBase writeFile;

    @Override
    public int readData(byte[] buffer, int size) {
        return readFile.readData(buffer, size);
    }

    @Override
    protected void writeToLayer(byte[] buffer, int size) {
        writeFile.writeData(buffer, size);
    }

    @Override
    public void closeConnection() {
        // Nulling each reference after cleanup makes a second close skip the files already
        // released.
        if (readFile != null) {
            readFile.cleanUp();
            readFile = null;
        }
        if (writeFile != null) {
            writeFile.cleanUp();
            writeFile = null;
        }
    }

}

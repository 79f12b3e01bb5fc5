/*
 * Moves bytes between an opened USB accessory's file descriptor and the data layer base. open
 * starts a dedicated read thread that fills a 16384-byte buffer from the input stream, and read
 * hands those bytes out to the caller. The two take turns on the buffer through the one-permit
 * bufferLock semaphore, and the thread calls signalReader after each turn. write sends outgoing
 * data in chunks on the calling thread. Closing sets the closing flag and interrupts the read
 * thread, whose exit path runs cleanupConnection2 to close the streams and notify disconnection
 * and closure.
 */
package com.solrelio.wrapped.mcs.accessory.android;

import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import com.solrelio.wrapped.mcs.common.IMCSDataStats;
import com.solrelio.wrapped.mcs.common.MCSDataLayerBase;
import com.solrelio.wrapped.mcs.logger.MCSLogger;
import com.solrelio.wrapped.mcs.logger.android.EventLogger;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class AndroidAccessoryLayer extends MCSDataLayerBase {

    private UsbAccessory accessory;
    private ParcelFileDescriptor accessoryDescriptor;
    private FileInputStream inputStream;
    private FileOutputStream outputStream;

    private UsbManager usbManager;
    private boolean debugLogging;
    /**
     * Shared with the read thread; valid bytes always start at index 0 and number bufferedBytes.
     */
    private final byte[] buffer;
    private int bufferedBytes;
    /**
     * Set by closeConnectionAsync2 and cleared by open; once it is set, the write loop stops
     * before its next chunk.
     */
    private boolean closing;
    /**
     * Held by the read thread from its start until after its cleanup, so a successful acquire by
     * closeConnection means the thread has finished.
     */
    private Semaphore readFinished;
    /**
     * One permit guarding buffer and bufferedBytes between the read thread and read().
     */
    private Semaphore bufferLock;
    private Thread readThread;
    private FileOutputStream dumpStream;
    private boolean dumpEnabled = false;
    
    public AndroidAccessoryLayer(UsbManager usbManager) {
        this.closing = false;
        this.readFinished = new Semaphore(1);
        this.bufferLock = new Semaphore(1);
        this.readThread = null;

        // cache the usb manager
        this.usbManager = usbManager;

        buffer = new byte[16384];

        // When enabled, every chunk written is also copied to a file in the public Downloads
        // directory.
        if (dumpEnabled) {
            File file =
                    new File(
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                            "Android_AOALayer_dump.bin");
            try {
                dumpStream = new FileOutputStream(file);
                MCSLogger.logInfo("AndroidAccessoryLayer", "Dump file - " + file.getAbsolutePath());
            } catch (FileNotFoundException e) {
                MCSLogger.logError("AndroidAccessoryLayer", "Failed to create debug file - " + file.getAbsolutePath(), e);
            }
        }
    }

    /**
     * Runs on every call, whether or not an accessory is open. It closes the streams and
     * descriptor only when a descriptor is held, clears every reference in the finally block even
     * when a close throws, and then always notifies disconnection and closure. It is called from
     * the read thread's exit path, or directly by closeConnectionAsync2 when no read thread is
     * alive.
     */
    public synchronized void cleanupConnection2() {
        MCSLogger.logFormatted(MCSLogger.ELogType.eDebug,
                "AndroidAccessoryLayer", "cleanupConnection()");
        
        final ParcelFileDescriptor descriptorCopy = accessoryDescriptor;

        if (dumpStream != null) {
            try {
                dumpStream.close();
            } catch(IOException e) {
            }
        }

        try {
            if (descriptorCopy != null) {
                EventLogger.logFall(EventLogger.EWLLogEvents.WL_ACCESSORY_OPENED);
                accessoryDescriptor = null;

                // close everything
                inputStream.close();
                outputStream.close();
                descriptorCopy.close();

                MCSLogger.logInfo("AndroidAccessoryLayer", "Accessory closed");
            }
        } catch (IOException e) {
        } finally {
            inputStream = null;
            outputStream = null;
            accessoryDescriptor = null;

            accessory = null;
        }

        notifyDisconnected();
        notifyClosed();

        MCSLogger.logInfo("AndroidAccessoryLayer", "cleanupConnection() FINISHED");
    }

    /**
     * With a live read thread, cleanup is left to that thread's exit path; the interrupt is seen
     * at its loop check or while it waits on the semaphore or sleeps. Without a live thread,
     * cleanup runs here on the caller's thread.
     */
    public void closeConnectionAsync2() {
        MCSLogger.logInfo("AndroidAccessoryLayer", "closeConnectionAsync()");
        closing = true;
        if (readThread != null && readThread.isAlive()) {
            if (!readThread.isInterrupted()) {
                MCSLogger.logInfo("AndroidAccessoryLayer", "closeConnectionAsync() interrupting");
                readThread.interrupt();
            }
        } else {
            cleanupConnection2();
        }
    }

    /**
     * openAccessory can throw IllegalArgumentException or SecurityException, for example without
     * permission for the accessory; both are logged, and a layer with no descriptor then returns
     * false. On success both streams share the one descriptor, the buffer is emptied and a new
     * read thread starts.
     */
    public synchronized boolean open(UsbAccessory accessory) {
        try {
            this.accessoryDescriptor = usbManager.openAccessory(accessory);
        } catch (IllegalArgumentException ex) {
            MCSLogger.logError("AndroidAccessoryLayer", "open:", ex);
            this.accessoryDescriptor = null;
        } catch (SecurityException ex) {
            MCSLogger.logError("AndroidAccessoryLayer", "open:", ex);
        }

        boolean result = false;
        if (accessoryDescriptor != null) {
            MCSLogger.logInfo("AndroidAccessoryLayer", "Retrieving accessory's file descriptor");
            FileDescriptor fileDescriptor = accessoryDescriptor
                    .getFileDescriptor();
            this.accessory = accessory;
            inputStream = new FileInputStream(fileDescriptor);
            outputStream = new FileOutputStream(fileDescriptor);
            bufferedBytes = 0;
            closing = false;
            readThread = new Thread(new Runnable() {
                private boolean stopped = false;
                // Tracks whether this thread holds the bufferLock permit, so an exception between
                // acquire and release still gives it back exactly once below.
                private boolean holdsLock = false;

                @Override
                public void run() {
                    try {
                        MCSLogger.logInfo("AndroidAccessoryLayer", "ADK read thread started");
                        readFinished.acquire();
                        while (!stopped && !Thread.interrupted()) {
                            bufferLock.acquire(); // block if someone is processing
                            holdsLock = true;
                            // data
                            int bufferSize = buffer.length - bufferedBytes;
                            // startPos equals bufferedBytes, so new data is read only once read()
                            // has drained the buffer to empty; otherwise the branch below just
                            // re-signals.
                            int startPos = bufferedBytes;

                            // read data only if we are not waiting for processing
                            if (startPos == 0) {
                                EventLogger.logRaise(EventLogger.EWLLogEvents.WL_AOA_STREAM_READ);
                                // This blocking read runs while the permit is held, so a caller of
                                // read() waits until data arrives or the stream fails.
                                int bytes =
                                        inputStream.read(buffer, startPos, bufferSize);
                                EventLogger.logFall(EventLogger.EWLLogEvents.WL_AOA_STREAM_READ);

                                if (bytes > 0) {
                                    if (startPos != bufferedBytes) {
                                        System.arraycopy(buffer, startPos, buffer,
                                                bufferedBytes, bytes);
                                    }

                                    bufferedBytes += bytes;

                                } else {
                                    // A count of zero does not end the loop; end of data (a
                                    // negative count) does. The lock is
                                    // released before sleeping, so read() is not blocked during
                                    // the 10 ms pause.
                                    MCSLogger.logInfo("AndroidAccessoryLayer", "ReadThread: nothing read with bytes=" + startPos);
                                    holdsLock = false;
                                    bufferLock.release();
                                    if (bytes < 0) {
                                        stopped = true;
                                    }

                                    // sleep for a bit
                                    Thread.sleep(10);
                                    // notify reader.
                                    signalReader();
                                    continue;
                                }
                            } else {
                                // While unread bytes remain, the thread gives the permit back,
                                // waits about 100 ms and signals again, so the reader keeps being
                                // reminded until it empties the buffer.
                                MCSLogger.logInfo("AndroidAccessoryLayer", "ReadThread: trying to notify for bytes=" + startPos);
                                holdsLock = false;
                                bufferLock.release();

                                // sleep for a bit
                                Thread.sleep(100);
                                // notify reader
                                signalReader();
                                continue;
                            }

                            // release the lock and wait for calling thread to process the buffer
                            holdsLock = false;
                            bufferLock.release();

                            // notify reader
                            signalReader();
                        }
                    } catch (IOException e) {
                        MCSLogger.logError("AndroidAccessoryLayer", "IOException in main ADK thread", e);
                        EventLogger.logFall(EventLogger.EWLLogEvents.WL_AOA_STREAM_READ);
                        stopped = true;
                    } catch (InterruptedException e) {
                        EventLogger.logFall(EventLogger.EWLLogEvents.WL_AOA_STREAM_READ);
                        stopped = true;
                    } catch (Throwable t) {
                        MCSLogger.logError("AndroidAccessoryLayer", "Exception in main ADK thread", t);
                        EventLogger.logFall(EventLogger.EWLLogEvents.WL_AOA_STREAM_READ);
                        stopped = true;
                    }

                    if (holdsLock) {
                        bufferLock.release();
                    }

                    try {
                        MCSLogger.logInfo("AndroidAccessoryLayer", "ADK read thread finished");

                        // Cleanup runs before readFinished is released, so closeConnection's wait
                        // ends only after the streams are closed.
                        cleanupConnection2();
                    } catch (Throwable t1) {
                        MCSLogger.logInfo("AndroidAccessoryLayer", "Exception during connection closing after main ADK thread exited");
                        MCSLogger.logInfo("AndroidAccessoryLayer", t1.toString());
                    }

                    readFinished.release();
                }
            }, "ADK reading thread");

            readThread.start();

            EventLogger.logRaise(EventLogger.EWLLogEvents.WL_ACCESSORY_OPENED);
            MCSLogger.logInfo("AndroidAccessoryLayer", "Accessory opened successfully");
            result = true;
        } else {
            MCSLogger.logInfo("AndroidAccessoryLayer",
                    "mFileDescriptor null, cannot open accessory!");
        }

        return result;
    }

    public void setDebugLogging(boolean debugOn) {
        debugLogging = debugOn;
    }

    /**
     * Copies up to length bytes from the front of the buffer and shifts the rest down; for
     * example, with 100 buffered bytes and length 30 it returns 30 and leaves 70 at index 0. It
     * returns 0 when interrupted while waiting, when the buffer is empty or when length is not
     * positive, and the stats still record that count.
     */
    @Override
    public int read(byte[] target, int length) {
        IMCSDataStats stats = getStats();
        int result = 0;

        try {
            bufferLock.acquire();
        } catch (InterruptedException e) {
            MCSLogger.logError("AndroidAccessoryLayer", "Thread was interrupted ", e);
            return result;
        }
        if (buffer != null && bufferedBytes > 0 && length > 0) {
            // calculate how many bytes to read from the ADK buffer
            final int bytes = Math.min(bufferedBytes, length);

            System.arraycopy(buffer, 0, target, 0, bytes);

            if (bufferedBytes > bytes) {
                // move the left overs to the begining of the buffer
                System.arraycopy(buffer, bytes, buffer, 0,
                        bufferedBytes - bytes);
            }

            bufferedBytes -= bytes;

            result = bytes;
        }

        // always release the lock
        bufferLock.release();

        if (stats != null) {
            stats.onBytesRead(result);
        }

        return result;
    }

    /**
     * Unlike closeConnectionAsync2, this waits for the read thread to end, bounded by the timeout
     * below.
     */
    @Override
    public void closeConnection() {
        MCSLogger.logInfo("AndroidAccessoryLayer", "closeConnection(): ");
        closeConnectionAsync2();

        if (readThread != null && readThread.isAlive()) {
            try {
                // Waits up to 2000 ms for the read thread to release readFinished. The permit is
                // handed back when it was acquired, so the wait never keeps it.
                if (readFinished.tryAcquire(2000, TimeUnit.MILLISECONDS)) {
                    readFinished.release();
                    MCSLogger.logInfo("AndroidAccessoryLayer", "closeConnection(): Semaphore timeout acquired");
                } else {
                    MCSLogger.logInfo("AndroidAccessoryLayer", "closeConnection(): Semaphore timeout expired");
                }
            } catch (Exception ex) {
            }
        }

        MCSLogger.logInfo("AndroidAccessoryLayer", "closeConnection(): END");
    }

    /**
     * Writes on the caller's thread in chunks of at most 4096 bytes, synchronized on the stream so
     * concurrent writes do not interleave their chunks. Any exception is logged and closes the
     * connection asynchronously. The stats record the full length once the loop ends.
     */
    @Override
    protected void write(byte[] data, int length) {
        try {
            final FileOutputStream outputStreamCopy = outputStream;

            if (outputStreamCopy != null) {
                synchronized (outputStreamCopy) {
                    IMCSDataStats stats = getStats();
                    int count = length;
                    int offset = 0;
                    
                    while (count > 0 && !closing) {
                        int toWrite = Math.min(4096, count);
                        int writeNow;
                        // When the last chunk is a multiple of 512 bytes it is split so the first
                        // write is 257 bytes short: for length 5120 the writes are 4096, 767 and
                        // 257; for length 512 they are 255 and 257.
                        if (toWrite == count && toWrite % 512 == 0)
                        {
                            writeNow = toWrite-257;
                        }
                        else
                        {
                            writeNow = toWrite;
                        }
                        EventLogger.logRaise(EventLogger.EWLLogEvents.WL_AOA_STREAM_WRITE);
                        outputStream.write(data, offset, writeNow);
                        EventLogger.logFall(EventLogger.EWLLogEvents.WL_AOA_STREAM_WRITE);

                        if (debugLogging) {
                            MCSLogger.logInfo("AndroidAccessoryLayer",
                                    "Writing " + writeNow + " bytes.");
                        }

                        if (dumpStream != null) {
                            dumpStream.write(data, offset, writeNow);
                            dumpStream.flush();
                        }

                        count -= writeNow;
                        offset += writeNow;
                    }

                    if (stats != null) {
                        stats.onBytesWritten(length);
                    }
                }
            }
        } catch (Exception e) {
            MCSLogger.logInfo("AndroidAccessoryLayer", "FAILED");
            MCSLogger.logInfo("AndroidAccessoryLayer", e.toString());
            EventLogger.logFall(EventLogger.EWLLogEvents.WL_AOA_STREAM_WRITE);
            closeConnectionAsync2();
        }
    }
}

/*
 * Opens an Android Open Accessory USB device, claims its interface 0, finds one bulk IN and one
 * bulk OUT endpoint on it, and exchanges data over them. A background ReadThread fills the shared
 * readBuffer with bulk reads and calls notifyDataReady. readData drains that buffer from the
 * front, and writeData sends outgoing bytes in bulk chunks. All shared fields are guarded by the
 * AOALayer instance monitor, but USB transfers run outside it on snapshots. closeConnection stops
 * the reader, releases and closes the connection, and posts notifyConnectionClosed to the main
 * looper 500 ms later.
 */
package com.solrelio.wrapped.mcs.usbhost.android;

import android.annotation.TargetApi;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.solrelio.wrapped.mcs.common.IMCSDataStats;
import com.solrelio.wrapped.mcs.common.MCSDataLayerBase;
import com.solrelio.wrapped.mcs.datalayerext.IUSBControl;
import com.solrelio.wrapped.mcs.logger.MCSLogger;

import java.io.IOException;
import java.util.Locale;

/**
 Android Open Accessory protocol data layer implementation.
 */
@TargetApi(12)
public class AOALayer extends MCSDataLayerBase implements IUSBControl {
    /**
     * Counts consecutive negative results from bulk writes in writeData; a successful write or a
     * close resets it, and reaching 10 aborts the write.
     */
    private long bulkFailureCount = 0;
    private UsbDeviceConnection connection = null;
    private UsbEndpoint inEndpoint = null;
    private UsbEndpoint outEndpoint = null;
    private ReadThread readThread = null;
    /**
     * Holds received bytes not yet consumed: valid data always starts at index 0 and spans
     * bufferedBytes bytes. The read thread appends at the end and readData removes from the front.
     */
    private byte [] readBuffer = new byte[16384];
    private int bufferedBytes = 0;
    /**
     * Kept so closeConnectionInternal can release the same interface that openConnection claimed.
     */
    private UsbInterface usbInterface = null;
    
    private class ReadThread extends Thread
    {
        /**
         * Volatile because interrupt() sets it from another thread while run() polls it; the
         * finally block also sets it.
         */
        private volatile boolean stopped = false;
        private byte [] buffer = new byte[16384];
        
        ReadThread()
        {
        	super();
        	setName("UsbLayerReadThread");
        }
        
        /**
         * Unlike isAlive, this turns false as soon as interrupt() is called, so openConnection and
         * writeData treat a stopping reader as already gone.
         */
        public boolean isActive()
        {
            return !stopped;
        }
        
        @Override
        public void interrupt()
        {
        	// The flag is set as well as the interrupt status because the loop checks both, and a
        	// blocking bulkTransfer may not react to the interrupt until its 500 ms timeout ends.
        	stopped = true;
        	super.interrupt();
        }
        
        @Override
        public void run()
        {
            try 
            {
                MCSLogger.logInfo("UsbLayer", "UsbLayerReadThread START");
                while (!isInterrupted() && !stopped) 
                {
                    int bytesRead = 0;
                    int bufferSize = 0;
                    int bytesAvail = 0;
                    UsbDeviceConnection theConnection = null;
                    UsbEndpoint ep = null;
                    // Snapshot under the lock so the blocking bulkTransfer below runs without
                    // holding the monitor; otherwise readData and writeData would stall for up to
                    // 500 ms.
                    synchronized (AOALayer.this)
                    {
                        bufferSize = readBuffer.length - bufferedBytes;
                        bytesAvail = bufferedBytes;
                        theConnection = connection;
                        ep = inEndpoint;
                    }
                    
                    // A new read starts only once readData has fully drained the buffer, so
                    // bufferSize is 16384 here and each read asks for at most 16384 bytes. A null
                    // snapshot after a close throws here and ends the thread through the catch.
                    if (bytesAvail == 0)
                    {
                    	// A timeout or error returns a negative value, which buffers nothing and
                    	// simply loops again.
                    	bytesRead = theConnection.bulkTransfer(ep, buffer, Math.min(bufferSize, buffer.length), 500);
                    	synchronized (AOALayer.this)
                    	{
                    		if (bytesRead > 0)
                    		{
                    			System.arraycopy(buffer, 0, readBuffer, bufferedBytes, bytesRead); 
                    			bufferedBytes += bytesRead;
                    		}
                    		bytesAvail = bufferedBytes;
                    	}
                    	if (bytesAvail > 0)
                    	{
                    		notifyDataReady();
                    	}
                    }
                    else
                    {
                    	// Data is still waiting, so the consumer is re-notified every 10 ms until
                    	// it reads. An interrupt during the sleep throws and leaves through the
                    	// catch.
                    	MCSLogger.logInfo("UsbLayer", "ReadThread: trying to notify for bytesAvailable=" + bytesAvail);
                    	Thread.sleep(10);
                    	notifyDataReady();
                    }
                }
            } 
            catch (Exception e) 
            {
                MCSLogger.logFormatted(MCSLogger.errorLevel, "UsbLayer", "UsbLayerReadThread encountered exception " + e.getMessage());
                // Any failure in the loop closes the layer, including a connection closed
                // underneath it, unless this thread no longer belongs to the current session.
                boolean current;
                synchronized (AOALayer.this)
                {
                    // closeConnection clears readThread in the same locked block that interrupts
                    // it, so an exception caused by that interrupt finds this false and does not
                    // close a second time.
                    current = (readThread == this);
                }
                if (current)
                {
                    closeConnection();
                }
            }
            finally
            {
                // Marks the thread inactive on every exit path, so openConnection can start a new
                // session even after an exception.
                stopped = true;
                MCSLogger.logFormatted(MCSLogger.warningLevel, "UsbLayer", "UsbLayerReadThread finished");
            }
        }
    }
    
    /**
     * Swaps connection and interface to null under the lock, so only one concurrent caller gets
     * the live pair. That caller returns true, and closeConnection uses this to post the closed
     * notification once. Release and close failures are logged and swallowed so that cleanup
     * continues.
     */
    private boolean closeConnectionInternal()
    {
        MCSLogger.logFormatted(MCSLogger.warningLevel, "UsbLayer", "closeConnectionInternal: ENTER!");

        UsbDeviceConnection thisConnection = null;
        UsbInterface thisInterface = null;
        synchronized(this)
        {
            thisConnection = connection;
            thisInterface = usbInterface;
            connection = null;
            usbInterface = null;
        }
        if (thisConnection != null)
        {
            try
            {
                thisConnection.releaseInterface(thisInterface);
            }
            catch (Exception e) 
            {
                MCSLogger.logWithThrowable(MCSLogger.warningLevel, "UsbLayer", "Failed to release interface!", e);
            }
            
            try
            {
                thisConnection.close();
            }
            catch (Exception e)
            {
                MCSLogger.logWithThrowable(MCSLogger.errorLevel, "UsbLayer", "Failed to close the connection!", e);
            }

            // Resets the endpoints, unread data and write-failure count so that a later
            // openConnection starts from an empty state.
            synchronized (this)
            {
                inEndpoint = null;
                outEndpoint = null;
                bufferedBytes = 0;
                bulkFailureCount = 0;
            }
            
            MCSLogger.logFormatted(MCSLogger.warningLevel, "UsbLayer", "closeConnectionInternal: Closed!");
            return true;
        }
        else
        {
            MCSLogger.logFormatted(MCSLogger.warningLevel, "UsbLayer", "closeConnectionInternal: Already closed!");
        }
        
        return false;
    }

    /**
     * Returns the first bulk IN endpoint in index order, or null if the interface has none.
     */
    private UsbEndpoint findBulkInEndpoint(UsbInterface usbInterface)
    {
       int nEndpoints = usbInterface.getEndpointCount();
        for (int i = 0; i < nEndpoints; ++i)
        {
            UsbEndpoint theEndpoint = usbInterface.getEndpoint(i);
            if (theEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                theEndpoint.getDirection() == UsbConstants.USB_DIR_IN)
            {
                return theEndpoint;
            }
        }
        return null;
    }
    /**
     * Same search as findBulkInEndpoint, for the bulk OUT direction.
     */
    private UsbEndpoint findBulkOutEndpoint(UsbInterface usbInterface)
    {
        int nEndpoints = usbInterface.getEndpointCount();
        for (int i = 0; i < nEndpoints; ++i)
        {
            UsbEndpoint theEndpoint = usbInterface.getEndpoint(i);
            if (theEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                theEndpoint.getDirection() == UsbConstants.USB_DIR_OUT)
            {
                return theEndpoint;
            }
        }
        return null;
    }
    
    /**
     * Binding the Handler to the main looper lets this be called from the read thread or a writer
     * thread; the listener always runs on the main thread after 500 ms.
     */
    private void scheduleReconnect()
    {
        // notify about the closed connection after a short delay on the main thread
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() 
        {
            @Override
            public void run() 
            {
                notifyConnectionClosed();
            }
        }, 500);
    }
    
    /**
     * Returns false while a reader is still active, or if the device has left the manager's device
     * list, cannot be opened, or its interface 0 cannot be claimed. Only interface 0 is used.
     */
    public boolean openConnection(UsbAddress theDevice)
    {
        synchronized(this)
        {
            if (readThread != null && readThread.isActive())
            {
                MCSLogger.logFormatted(MCSLogger.warningLevel, "UsbLayer", "Already connected!");
                return false;
            }
        }
        UsbDevice dev = theDevice.getDevice();

        UsbManager manager = theDevice.getUsbManager();
        if (manager.getDeviceList().containsValue(dev))
        {
            MCSLogger.logFormatted(MCSLogger.debugLevel,
                    "UsbLayer",
                    String.format(Locale.US, "connect: Opening AOA device %d [VendorID=%04X,ProductID=%04X]", dev.getDeviceId(), dev.getVendorId(), dev.getProductId()));
            UsbInterface iface = dev.getInterface(0);
            
            UsbDeviceConnection theConnection = manager.openDevice(dev);
            if (theConnection!=null)
            {
                boolean claimed = theConnection.claimInterface(iface, true /*forceClaim*/);
                if (claimed)
                {
                    MCSLogger.logFormatted(MCSLogger.debugLevel, "UsbLayer", "connect: AOA interface 0 claimed");
                    // All session state is published and the thread started inside one locked
                    // block, so the thread's first snapshot already sees the new connection and
                    // endpoints.
                    synchronized (this)
                    {
                        connection = theConnection;
                        inEndpoint = findBulkInEndpoint(iface);
                        outEndpoint = findBulkOutEndpoint(iface);
                        usbInterface = iface;
                        readThread = new ReadThread(); 
                        readThread.start();
                    }
                    return true;
                }
                MCSLogger.logFormatted(MCSLogger.errorLevel, "UsbLayer", "connect: AOA interface 0 not claimed");
                // the connection is not stored yet, so it has to be closed here
                theConnection.close();
                // Clears any connection still stored from an earlier session. Its result is
                // ignored, so no closed notification is scheduled here.
                closeConnectionInternal();
            }
            else
            {
                MCSLogger.logFormatted(MCSLogger.errorLevel, "UsbLayer", "connect: AOA open device failed");
                closeConnectionInternal();
            }
        }
        else
        {
            MCSLogger.logFormatted(MCSLogger.errorLevel, "UsbLayer", "connect: AOA device no longer exists");
        }
        return false;
    }
    
    /**
     * Sends until all of length has gone out or isConnected turns false. Below SDK 28 each chunk
     * is capped at 16384 bytes, so 40000 bytes go out as 16384, 16384 and 7232. From SDK 28 on,
     * the whole remainder is sent in one call.
     */
    @Override
    protected void writeData(byte[] data, int length) 
    {
        int offset = 0;
        IMCSDataStats stats = getDataStats();
        
        try 
        {
            while (offset < length && isConnected()) 
            {
                int chunkSize = Build.VERSION.SDK_INT < 28 ? 16384 : length;
                chunkSize = Math.min(chunkSize, length - offset);
                
                UsbDeviceConnection theConnection = null;
                UsbEndpoint ep = null;
                ReadThread thread = null;
                synchronized ( AOALayer.this ) 
                {
                    theConnection = connection;
                    ep = outEndpoint;
                    thread = readThread;
                }
                // A file descriptor of -1 or an inactive reader means the session is ending, so
                // the write aborts instead of retrying.
                if (theConnection == null || 
                    theConnection.getFileDescriptor() == -1 ||
                    thread == null || !thread.isActive())
                {
                    MCSLogger.logFormatted(MCSLogger.ELogType.eInfo, "UsbLayer",  "writeDataInternal: Connection is closed, terminating ....");
                    throw new IOException("Connection is closed.");
                }
                int written = theConnection.bulkTransfer(ep, data, offset, chunkSize, 500);
                
                // A zero result matches neither branch: the same offset is retried at once and no
                // failure is counted.
                if (written > 0) 
                {
                    synchronized ( AOALayer.this )
                    {
                        bulkFailureCount = 0;
                    }

                    offset += written;
                    
                    if (stats != null) 
                    {
                        stats.onDataSent(written);
                    }
                }
                else if (written < 0)
                {
                    long failureCount = 0;
                    ReadThread currentReadThread = null;
                    synchronized ( AOALayer.this )
                    {
                        currentReadThread = readThread;
                        failureCount = ++bulkFailureCount;
                    }
                    MCSLogger.logFormatted(MCSLogger.warningLevel, "UsbLayer", "writeDataInternal(" + length + ") error! count=" + failureCount);
                    MCSLogger.logFormatted(MCSLogger.errorLevel, "UsbLayer", String.format(Locale.US, "writeDataInternal: fd=%d readThreadAlive=%s", theConnection.getFileDescriptor(), ((currentReadThread!=null && currentReadThread.isAlive())? "true" : "false")));
                    if (failureCount >= 10 ||
                        theConnection.getFileDescriptor() == -1 ||
                        currentReadThread == null || !currentReadThread.isActive())
                    {
                        MCSLogger.logFormatted(MCSLogger.ELogType.eInfo, "UsbLayer", "writeDataInternal: Connection is closed, terminating ....");
                        throw new IOException("File descriptor is closed.");
                    }
                    Thread.sleep(50);
                }
            }
        } 
        catch (Exception e) 
        {
            MCSLogger.logWithThrowable(MCSLogger.errorLevel, "UsbLayer", "writeDataInternal caught exception, closing connection ...", e);
            closeConnection();
        }
    }

    /**
     * Copies up to iNumBytesToRead bytes from the front and shifts the rest down. For example,
     * with 100 bytes buffered and 30 requested, it copies 30, moves 70 to index 0 and leaves
     * bufferedBytes at 70. It returns 0 when nothing is buffered or the request is not positive.
     */
    @Override
    public int readData(byte[] pData, int iNumBytesToRead) 
    {
        int bytesRead = 0;
        IMCSDataStats stats = getDataStats();
        try
        {
            synchronized (this)
            {
                if (readBuffer != null && bufferedBytes > 0 && iNumBytesToRead > 0)
                {
                    bytesRead = Math.min(bufferedBytes, iNumBytesToRead);
                    System.arraycopy(readBuffer, 0, pData, 0, bytesRead);
                    if (bufferedBytes>bytesRead )
                    {
                        System.arraycopy(readBuffer, bytesRead, readBuffer, 0, bufferedBytes - bytesRead);
                    }
                    
                    bufferedBytes -= bytesRead;
                }
            }
            
            // Statistics are updated outside the lock, and only when bytes were actually
            // delivered.
            if (stats != null && bytesRead > 0)
            {
                stats.onDataReceived(bytesRead);
            }
        }
        catch (Exception e) 
        {
            MCSLogger.logWithThrowable(MCSLogger.errorLevel, "UsbLayer", "readData: Encountered an exception!", e);
            closeConnection();
        }
        return bytesRead;
    }

    /**
     * The reader is interrupted and detached before the connection is closed, so its own failure
     * path sees it is no longer current. Only a call that actually closed a connection schedules
     * the closed notification.
     */
    @Override
    public void closeConnection() 
    {
        MCSLogger.logFormatted(MCSLogger.debugLevel, "UsbLayer", "closeConnection: closing UsbLayer");
        synchronized (this)
        {
            // A reader that has already finished stays referenced here, but its isActive is false,
            // so it does not block a new openConnection.
            if (readThread!=null && readThread.isAlive())
            {
                MCSLogger.logFormatted(MCSLogger.debugLevel, "UsbLayer", "closeConnection: UsbLayerReadThread is still alive!");
                readThread.interrupt();
                readThread = null;
            }
        }
        MCSLogger.logFormatted(MCSLogger.debugLevel, "UsbLayer", "closeConnection: UsbLayerReadThread already dead!");
        
        if (closeConnectionInternal())
        {
            scheduleReconnect();
        }
    }
    
    @Override
    public boolean isConnected() 
    {
        // Only the connection reference is checked; reader state is checked separately by
        // writeData.
        synchronized (this)
        {
            return connection != null;
        }
    }
}

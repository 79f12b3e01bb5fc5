/*
 * Sends log entries as pipe-separated text lines over a TCP connection to host:port. The
 * constructor starts ConnectThread, which retries every second until a socket opens.
 * startCommunication then wraps the socket in a SocketTransportLayer, registers for its
 * notifications and starts CommThread, which takes entries off the queue and writes them to the
 * layer. The log methods enqueue an SLogEntry only while dataLayer is set, so entries logged while
 * no connection exists are dropped. When the layer reports a closed connection, pending entries
 * are discarded, CommThread is interrupted and a fresh ConnectThread starts reconnecting.
 */
package com.solrelio.wrapped.mcs.logger.android;

import com.solrelio.wrapped.mcs.common.IMCSDataLayer;
import com.solrelio.wrapped.mcs.common.IMCSDataLayerNotification;
import com.solrelio.wrapped.mcs.common.MCSException;
import com.solrelio.wrapped.mcs.logger.IMCSLogHandler;
import com.solrelio.wrapped.mcs.logger.MCSLogger;
import com.solrelio.wrapped.mcs.sockettransport.SocketTransportLayer;

import java.io.IOException;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class LoggerSocket implements IMCSLogHandler, IMCSDataLayerNotification
{
    /**
     * SimpleDateFormat is not thread-safe, so each thread that builds an SLogEntry gets its own
     * instance; get, set and remove only delegate to ThreadLocal with SimpleDateFormat types.
     */
    private static ThreadLocal dateFormat = new ThreadLocal<SimpleDateFormat>()
    {
        public SimpleDateFormat get() { return (SimpleDateFormat) super.get(); }

        public SimpleDateFormat initialValue()
        {
            // The pattern gives local time with milliseconds in 23 characters, with Locale.US
            // fixed so the output does not depend on the device locale.
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
        }

        public void set(SimpleDateFormat value) { super.set(value); }

        public void remove()  { super.remove(); }
    };

    public class ConnectThread extends Thread
    {
        ConnectThread()
        {
            super();
            setName("LoggerServerSocket");
        }

        @Override
        public void run()
        {
            try
            {
                while (isInterrupted() == false)
                {
                    try
                    {
                        // The Socket constructor connects at once; a refused or unreachable host
                        // throws IOException, and the thread waits one second and tries again.
                        Socket socket = new Socket(host, port);
                        SocketTransportLayer layer = new SocketTransportLayer(socket);
                        startCommunication(layer);

                        // The thread ends after one successful connection; the next attempt starts
                        // only from onConnectionClosed.
                        return;
                    }
                    catch (IOException e)
                    {
                        Thread.sleep(1000);
                    }
                    catch (MCSException e)
                    {
                        // An MCSException from building or registering the layer is logged, and
                        // the thread retries after one second.
                        MCSLogger.logError("LoggerSocket", "internal-error", e);
                        Thread.sleep(1000);
                    }
                }
            }
            catch (InterruptedException e)
            {

            }
            finally
            {
                // connectThread is cleared however the thread ends, including after an interrupt
                // during sleep, which stops retrying without logging.
                connectThread = null;
            }
        }
    }

    public class CommThread extends Thread
    {
        CommThread()
        {
            super();
            setName("LoggerServerSocket");
        }

        @Override
        public void run()
        {
            try
            {
                // The loop stops once onConnectionClosed has cleared dataLayer. The layer is
                // copied under the LoggerSocket monitor, so each write uses one reference.
                while ((isInterrupted() == false) && (dataLayer != null))
                {
                    IMCSDataLayer layer;

                    synchronized (LoggerSocket.this)
                    {
                        layer = dataLayer;
                    }

                    // take blocks until an entry is queued; the interrupt from onConnectionClosed
                    // wakes it with InterruptedException and ends the thread.
                    SLogEntry entry = (SLogEntry) queue.take();
                    layer.writeData(entry.data, entry.data.length);
                }
            }
            catch (InterruptedException e)
            {
            }
            finally
            {
                commThread = null;
            }
        }
    }

    private static class SLogEntry
    {
        protected final byte[] data;

        /**
         * Builds one line of the form
         * timestamp|pid|tid|level|tag|message|exceptionMessage|stack|\n and leaves out each null
         * part together with its separator. size counts every part plus one separator byte, and
         * the first 1 is the final newline. With no throwable, a 23-byte timestamp, pid "123", tid
         * "45", level "eInfo", tag "Net" and message "up" give 1 + 24 + 4 + 3 + 6 + 4 + 3 = 45
         * bytes.
         */
        public SLogEntry(String level, String tag, String message, Throwable t)
        {
            byte[] pid = Integer.toString(android.os.Process.myPid()).getBytes();
            int size = 1 + pid.length + 1;

            byte[] tid = Integer.toString(android.os.Process.myTid()).getBytes();
            size += tid.length + 1;

            byte[] timeStamp = ((SimpleDateFormat) dateFormat.get()).format(new Date()).getBytes();
            size += timeStamp.length + 1;

            byte[] levelBytes = null;
            if (level != null)
            {
                levelBytes = level.getBytes();
                size += levelBytes.length + 1;
            }

            byte[] messageBytes = null;
            if (message != null)
            {
                messageBytes = message.getBytes();
                size += messageBytes.length + 1;
            }

            byte[] tagBytes = null;
            if (tag != null)
            {
                tagBytes = tag.getBytes();
                size += tagBytes.length + 1;
            }

            byte[] exceptionMsgBytes = null;
            byte[] exceptionStackBytes = null;
            if (t != null)
            {
                // String.valueOf turns a null exception message into the text "null".
                exceptionMsgBytes = String.valueOf(t.getMessage()).getBytes();
                size += exceptionMsgBytes.length + 1;

                StringBuilder exceptionStack = new StringBuilder();
                StackTraceElement[] elements = t.getStackTrace();
                // The stack starts on a new line and each frame ends with '|', so with the field
                // separator the line ends in "||"; two frames give "\nF1|F2||\n".
                if (elements.length > 0)
                {
                    exceptionStack.append('\n');
                }

                for (StackTraceElement element : elements)
                {
                    exceptionStack.append(element.toString());
                    exceptionStack.append('|');
                }

                exceptionStackBytes = exceptionStack.toString().getBytes();
                size += exceptionStackBytes.length + 1;
            }

            // Each arraycopy and separator below must land inside this array, so the size sums
            // above must stay in step with the writes.
            byte[] data = new byte[size];
            int offset = 0;

            System.arraycopy(timeStamp, 0, data, offset, timeStamp.length);
            offset += timeStamp.length;

            data[offset++] = '|';

            System.arraycopy(pid, 0, data, offset, pid.length);
            offset += pid.length;

            data[offset++] = '|';

            System.arraycopy(tid, 0, data, offset, tid.length);
            offset += tid.length;

            data[offset++] = '|';

            if (levelBytes != null)
            {
                System.arraycopy(levelBytes, 0, data, offset, levelBytes.length);
                offset += levelBytes.length;
                data[offset++] = '|';
            }

            if (tagBytes != null)
            {
                System.arraycopy(tagBytes, 0, data, offset, tagBytes.length);
                offset += tagBytes.length;
                data[offset++] = '|';
            }

            if (messageBytes != null)
            {
                System.arraycopy(messageBytes, 0, data, offset, messageBytes.length);
                offset += messageBytes.length;
                data[offset++] = '|';
            }

            if (exceptionMsgBytes != null)
            {
                System.arraycopy(exceptionMsgBytes, 0, data, offset, exceptionMsgBytes.length);
                offset += exceptionMsgBytes.length;
                data[offset++] = '|';
            }

            if (exceptionStackBytes != null)
            {
                System.arraycopy(exceptionStackBytes, 0, data, offset, exceptionStackBytes.length);
                offset += exceptionStackBytes.length;
                data[offset++] = '|';
            }

            data[offset++] = '\n';

            this.data = data;
        }
    }

    /**
     * This is non-null only while connected; startCommunication sets it and onConnectionClosed
     * clears it, both under the LoggerSocket monitor.
     */
    private IMCSDataLayer dataLayer;
    private CommThread commThread;
    private ConnectThread connectThread;
    /**
     * The queue is an unbounded LinkedBlockingQueue, so add does not fail for lack of room, and
     * entries pile up if the layer writes more slowly than code logs.
     */
    private BlockingQueue queue;
    private String host;
    private int port;

    /**
     * Starts connecting to the log server at host:port.
     */
    public LoggerSocket(String host, int port)
    {
        this.host = host;
        this.port = port;
        queue = new LinkedBlockingQueue();
        connectThread = new ConnectThread();
        connectThread.start();
    }

    /**
     * The layer is set and the writer started in one synchronized block, so onConnectionClosed
     * cannot interleave and see dataLayer set without commThread.
     */
    private void startCommunication(IMCSDataLayer layer)
    {
        synchronized (this)
        {
            dataLayer = layer;
            dataLayer.registerNotification(this);

            commThread = new CommThread();
            commThread.start();
        }
    }

    @Override
    public void log(MCSLogger.ELogType type, String tag, String message)
    {
        if (dataLayer != null)
        {
            SLogEntry entry = new SLogEntry(type.toString(), tag, message, null);
            queue.add(entry);
        }
    }

    @Override
    public void logWithThrowable(MCSLogger.ELogType type, String tag, String message, Throwable t)
    {
        if (dataLayer != null)
        {
            SLogEntry entry = new SLogEntry(type.toString(), tag, message, t);
            queue.add(entry);
        }
    }

    @Override
    public void logMessage(MCSLogger.ELogType type, String message)
    {
        if (dataLayer != null)
        {
            // With no tag passed, the line becomes timestamp|pid|tid|level|message|.
            SLogEntry entry = new SLogEntry(type.toString(), null, message, null);
            queue.add(entry);
        }
    }

    /**
     * Data sent back by the server is ignored.
     */
    @Override
    public void onDataReceived(IMCSDataLayer layer)
    {
    }

    @Override
    public void onConnectionClosed(IMCSDataLayer layer)
    {
        // Clearing the queue drops entries not yet sent, the interrupt wakes CommThread if it is
        // blocked in take, and a new ConnectThread reconnects to the same host and port.
        synchronized (this)
        {
            layer.unregisterNotification(this);
            dataLayer = null;

            queue.clear();

            if (commThread != null)
            {
                commThread.interrupt();
            }

            connectThread = new ConnectThread();
            connectThread.start();
        }
    }
}

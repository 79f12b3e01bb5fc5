/*
 * Records timed events as fixed 16-byte binary records and writes them to a file stream on a
 * background thread. logRaise, logFall and logTick pass an event and a specifier to addEntry,
 * which builds an ELogEntry and puts it on entryQueue. WriteThread then takes entries off that
 * queue one at a time and writes their bytes to outputStream. The public methods and addEntry all
 * lock the EventLogger class monitor.
 */
package com.solrelio.wrapped.mcs.logger.android;

import com.solrelio.wrapped.mcs.logger.MCSLogger;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.BlockingQueue;

public class EventLogger {
	static private class ELogEntry
	{
		protected final byte[] data;

		public ELogEntry(EWLLogEvents event, EWLEventSpecifiers specifiers) 
		{
			// The stamp is the milliseconds since startTime, scaled to microseconds at millisecond
			// resolution; an event 2500 ms after startTime is stored as 2,500,000.
			long time = System.currentTimeMillis();
			
			time = (time - startTime) * 1000;
			
			// The record is little-endian: an 8-byte time, a 4-byte event code and a 4-byte
			// specifier ordinal, 16 bytes in all.
			ByteBuffer buffer = ByteBuffer.allocate(16);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			buffer.putLong(time);
			buffer.putInt(event.getCode());
			// The specifier is stored as its ordinal, so reordering EWLEventSpecifiers changes the
			// stored values, while each event is stored by its explicit code.
			buffer.putInt(specifiers.ordinal());
			
			data = buffer.array();
		}
	}
	
	private static boolean enabled = false;
	private static long startTime = 0;
	private static BlockingQueue entryQueue = null;
	private static FileOutputStream outputStream = null;
	private static WriteThread writeThread = null;
	    // MCS
    public enum EWLLogEvents
    {
    	WL_SERVICE_INIT(1),
    	WL_SERVICE_ACTIVE(2),
    	WL_SERVER_INIT(3),
    	WL_SERVER_ACTIVE(4),
    	WL_SERVER_CONNECTION_ESTABLISHED(5),
    	WL_DEVICE_IDENTITY_RECEIVED(6),
    	WL_CLIENT_CONNECTED(7),
    	// Connection Manager
        WL_CONNECTION_AOA_LISTENING(1000),
        WL_CONNECTION_TCPIP_LISTENING(1001),
        WL_CONNECTION_WIFIDIRECT_LISTENING(1002),
        WL_CONNECTION_BLUETOOTH_LISTENING(1003),
        WL_ACCESSORY_ATTACHED(1004),
        WL_ACCESSORY_DETACHED(1005),
        WL_ACCESSORY_OPENED(1006),
        WL_AOA_STREAM_READ(1007),
        WL_AOA_STREAM_WRITE(1008),
        WL_WRITE_AUDIO(1009),
        // Network Comm
        WL_COMM_THREAD_SEND_COMMAND(2000),
        WL_COMM_THREAD_ACTIVE(2001),
        WL_SEND_COMMAND(2002),
        WL_RECEIVE_COMMAND(2003),
        WL_CLI_INIT_PING(2004),
        WL_SERV_INIT_PING(2005),
        // Platform
        WL_ENCODER_THREAD_ACTIVE(3000),
        WL_ENCODER_ON(3001),
        WL_ENCODER_RELEASE(3002),
        WL_ENCODE_FRAME(3003);
        
        private final int code;
        
        private EWLLogEvents(int code)
        {
        	this.code = code;
        }

		public int getCode() {
			return code;
		}
    }
	
	public enum EWLEventSpecifiers
	{
		WL_EVENT_RAISE,
		WL_EVENT_FALL,
		WL_EVENT_TICK
	}
	
	private static synchronized void addEntry(EWLLogEvents event, EWLEventSpecifiers specifiers)
	{
		if(enabled)
		{
			// Entries are queued only while a writer thread is alive, so nothing piles up when no
			// thread drains the queue.
			if(writeThread == null || writeThread.isAlive() == false)
			{
				return;
			}
			
			ELogEntry entry = new ELogEntry(event, specifiers);
			entryQueue.add(entry);
		}
	}
	
	public static synchronized void logFall(EWLLogEvents event)
	{
		addEntry(event, EWLEventSpecifiers.WL_EVENT_FALL);
	}
	
	public static synchronized void logRaise(EWLLogEvents event)
	{
		addEntry(event, EWLEventSpecifiers.WL_EVENT_RAISE);
	}
	
	public static synchronized void logTick(EWLLogEvents event)
	{
		addEntry(event, EWLEventSpecifiers.WL_EVENT_TICK);
	}
	
	static private class WriteThread extends Thread
	{
    	WriteThread() 
		{
			super();
			this.setName("EventLoggerWriteThread");
		}

		
		@Override
		public void run() 
		{
			FileOutputStream fileStream = null;
			try 
			{
				synchronized (EventLogger.class) 
				{
					// The stream is read once, under the class monitor; if it is null, the loop
					// never runs and the thread exits at once.
					fileStream = EventLogger.outputStream;
				}
				
				while(isInterrupted() == false && fileStream != null)
				{
					// take blocks until an entry arrives. An interrupt while waiting ends the loop
					// through InterruptedException, which is reported via MCSLogger.
					fileStream.write(((ELogEntry)entryQueue.take()).data);
				}
			} 
			catch (InterruptedException e) 
			{
				MCSLogger.logException("EventLogger", e);
			}
			catch (IOException e) {
				MCSLogger.logException("EventLogger", e);
			}
			finally
			{
				// Clearing writeThread makes addEntry drop any further events once the writer has
				// stopped.
				writeThread = null;
			}
		}
		
	}
}

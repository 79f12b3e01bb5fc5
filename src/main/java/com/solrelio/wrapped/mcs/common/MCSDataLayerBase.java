package com.solrelio.wrapped.mcs.common;

import com.solrelio.wrapped.mcs.utils.ByteBuffer;
import com.solrelio.wrapped.mcs.utils.NotificationList;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

/**
 * A base class for layers. The class contains:
 * - a low level method writeToLayer for writing binary data on specific layer - must be implemented by the inheriting classes
 * - several notification lists
 * - a write function that might use buffering through a queue
 * 
*/
abstract public class MCSDataLayerBase implements IMCSDataLayer
	{
		//protected fields - the variables of this class
        protected DataLayerNotificationList dataNotifications = new DataLayerNotificationList();
        /**
         * Also holds every data listener, because addNotification registers each listener in both
         * lists.
         */
        protected ConnClosedNotificationList closedNotifications = new ConnClosedNotificationList();
        protected IMCSDataStats stats = null;
        /**
         * Once this is set, close listeners added later are told about the close asynchronously.
         */
        protected boolean closed = false;
        
        //private fields - the variables of this class
        private EWriteMode writeMode = EWriteMode.eInterlocked;
        /**
         * In buffered mode, a null writer means writeData discards the data.
         */
        private BufferedWriter bufferedWriter = null;
        private final Object writeLock = new Object();
        
        
        /*
         * This method writes data directly to the layer.
         * The actual writing to the layer is implemented in every layer.
         */
        protected abstract void writeToLayer(byte[] buffer, int size);
        
        /*
         * This method writes data with respect to the current mode used MCSDataLayerBase.
         * The mode is either eInterlocked or eBuffered.
         */
        @Override
        public void writeData(byte[] buffer, int size)
    		{
        	// The write lock serializes the mode check and direct writes. It also keeps shutdown
        	// from clearing bufferedWriter mid-call.
        	synchronized (writeLock)
    			{
    			if (writeMode == EWriteMode.eBuffered)
	    			{
	    			if (bufferedWriter != null)
		    			{
		    			bufferedWriter.enqueue(new ByteBuffer(buffer, size));
		    			}
	    			}
    			else
	    			{
	    			// Runs on the caller's thread, so the caller waits until the layer write
	    			// finishes.
	    			writeToLayer(buffer, size);
	    			}
    			}
    		}//end of writeData
        
        /*
         * Clears all the notifications of notification lists.
         */                      
        protected void clearNotifications()
        	{
        	dataNotifications.clear();
        	closedNotifications.clear();
        	}

        /*
         * addNotification() and removeNotification() are implemented similarly
         */
        @Override
        public void addNotification(IMCSDataLayerNotification notification)
    		{
    		// Null is ignored. The listener goes into both lists so that it also gets close
    		// events.
    		if (notification != null)
    			{
    			dataNotifications.addListener(notification);
    			closedNotifications.addListener(notification);
    			}
    		}
    	     
        @Override
        public void addClosedNotification(IMCSConnectionClosedNotification notification)
    		{
        	if (notification != null)
        		{
        		closedNotifications.addListener(notification);
        		}
    		}
    	
    	@Override
    	public void removeNotification(IMCSDataLayerNotification notification)
    		{
    		if (notification != null)
    			{
    			// Removes the listener from both lists, mirroring addNotification.
    			dataNotifications.remove(notification);
    			closedNotifications.remove(notification);
    			}
    		}
    	
    	@Override
    	public void removeClosedNotification(IMCSConnectionClosedNotification notification)
    		{
    		if (notification != null)
    			{
    			closedNotifications.remove(notification);
    			}
    		}
        
    	//Returns the data stats if they are enabled
        public IMCSDataStats getStats()
    		{
    		if (MCSDataStatsImpl.isEnabled())	//set to true i. e. activated in MCSDataStatsImpl class
    			{
	    		// Created lazily on the first call and reused afterwards. Returns null while stats
	    		// are disabled.
	    		if (stats == null)
	    			{
	    			stats = new MCSDataStatsImpl();
	    			}
	    		return stats;
    			}
    		return null;
    		}//end of getStats
        
        /*
         * Abstraction of close method for MCSDataLayerBase
         */
        //called from the subclasses         
        protected void shutdown()
    		{
    		// The writer is stopped under the write lock, so no writeData call can enqueue while
    		// it is being cleared.
    		synchronized (writeLock)
    			{
    			if (bufferedWriter != null)
    				{
    				bufferedWriter.stop();
    				bufferedWriter = null;
    				}
    			}
    		// Set before notifying, so any listener added from now on gets an asynchronous close
    		// callback.
    		closed = true;
    		closedNotifications.notifyClosed();
    		}
        
        /*
         * Notifies all listeners that data is available.
         */
        protected boolean notifyDataAvailable()
        	{
        	return dataNotifications.notifyListeners();
        	}        
                
        @Override
        public void flush()
    	    {
    	    }

        @Override
        public boolean isOpen()
    	    {
    	    // The base version always returns true, even after shutdown.
    	    return true;
    	    }
        
        /*
         * DataLayerNotificationList extends NotificationList in order to notify IMCSDataLayerNotification listeners.
         */
        private class DataLayerNotificationList extends NotificationList
	        {
	        /**
	         * Returns true when at least one listener was notified, and false for an empty list.
	         */
	        public boolean notifyListeners()
		        {
		        boolean bResult = false;
		        int nPos = firstIndex();
		        IMCSDataLayerNotification notification;
		        // The loop ends when get returns null.
		        while (null != (notification = (IMCSDataLayerNotification)get(nPos)))
			        {
			        notification.onDataAvailable(MCSDataLayerBase.this);
			        nPos = nextIndex(nPos);
			        bResult = true;
			        }
		        return bResult;
		        }//end of notifyListeners

	        public void addListener(IMCSDataLayerNotification notification)
		        {
		        super.add(notification);
		        }
	        }//end of class DataLayerNotificationList

        /* 
         * ConnClosedNotificationList extends NotificationList in order to notify IMCSConnectionClosedNotification listeners.
         * When connection is closed, the listeners are notified about connection closing.
         */
        private class ConnClosedNotificationList extends NotificationList
	        {
	        public void notifyClosed()
		        {
		        int nPos = firstIndex();
		        IMCSConnectionClosedNotification notification;
		        while (null != (notification = (IMCSConnectionClosedNotification)get(nPos)))
			        {
			        notification.onConnectionClosed(MCSDataLayerBase.this);
			        nPos = nextIndex(nPos);
			        }
		        }

	        public void addListener(final IMCSConnectionClosedNotification listener)
		        {
		        super.add(listener);

		        // A listener added after shutdown still receives one close callback.
		        if (closed)
			        {
			        // notify the listener on a different thread after a short delay
			        Thread thread = new Thread(new Runnable()
			            {
			            public void run()
				            {
				            try
					            {
					            try
						            {
						            // Waits 10 ms before calling back. An interrupted sleep simply
						            // goes on to the callback.
						            Thread.sleep(10);
						            }
					            catch (Exception ignore)
						            {
							        // do nothing
						            }
				
					            // Anything the listener throws is swallowed and only ends this
					            // helper thread.
					            listener.onConnectionClosed(MCSDataLayerBase.this);
					            }
				            catch (Throwable ignore)
					            {
					            }
				            }
			            });
			        thread.start();
			        }
		        }//end of addListener
        	}//end of class ConnClosedNotificationList        
        
        /*
         * BufferedWriter queues the written buffers and writes them to the layer on its own thread.
         */
        protected class BufferedWriter implements Runnable
	        {
	        MCSDataLayerBase layer = MCSDataLayerBase.this;
	        private LinkedBlockingQueue queue = new LinkedBlockingQueue();
	        private boolean stopped;
	        private Semaphore bytesAvailable = new Semaphore(Integer.MAX_VALUE);
	        private Thread writerThread;
	        private int bufferSize;

	        /*
	         * Adds the buffer to the queue from its type ByteBuffer for transparent reading/writing
	         */
	        public void enqueue(ByteBuffer buffer)
		        {
		        // A stopped writer silently drops the buffer.
		        if (!stopped)
			        {
			        try
						{
						int nSize = buffer.getLength();
						// Reserves nSize permits, which run returns after this buffer is written.
						bytesAvailable.acquire(nSize);
						// Checked again because stop may have been called while waiting for
						// permits.
						if (!stopped)
							{
							queue.put(buffer);
							// The writer thread starts lazily with the first enqueued buffer.
							if (writerThread == null)
								{
								writerThread = new Thread(this);
								writerThread.start();
								}
							}
						}
			        catch (InterruptedException ignore)
				        {
				        }
			        }
		        }//end of enqueue

	        /*
	         * Stopping the thread started by the BufferedWritter
	         */
	        public void stop()
		        {
		        // Interrupting unblocks queue.take in run, which then leaves its loop.
		        stopped = true;
		        if (writerThread != null)
			        {
			        writerThread.interrupt();
			        }
		        }//end of stop

	        /*
	         * Writes binary data using layer's writeToLayer method
	         */
	        public void run()
		        {
		        try
			        {
			        while (!stopped)
				        {
				        ByteBuffer head = (ByteBuffer)queue.take();
				        int nSize = head.getLength();
				        layer.writeToLayer(head.getData(), nSize);
				        // Returns the permits that enqueue reserved for this buffer.
				        bytesAvailable.release(nSize);
				        }
			        }
		        catch (InterruptedException ignore)
			        {
			        }
		        bytesAvailable.release(bufferSize);
		        bytesAvailable = null;
		        }//end of run
	        }//end of BufferedWriter class
	}//end of MCSDataLayerBase class

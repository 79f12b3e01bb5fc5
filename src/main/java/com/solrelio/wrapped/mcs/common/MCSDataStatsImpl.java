/*
 * Counts bytes sent and received and derives per-second rates over a sliding two-second window.
 * Each add call pushes a timestamped StatInfo record onto a per-direction list, newest first, then
 * recomputes the rate, which also trims expired records and returns them to a static free-list
 * shared by all instances. The free-list is guarded by the class lock and each instance's lists
 * and totals by the instance lock; the add methods call the rate getters while already holding
 * that lock, which Java's reentrant monitors allow.
 */
package com.solrelio.wrapped.mcs.common;

import java.util.Date;

/**
 * An implementation of IMCSDataStats interface that measures the amount of send and received data.
 * The class contains basic statistic functions for calculating the bytes received and sent.
 * All its methods have synchronized access to the data that they use (synchronized internally).
*/
public class MCSDataStatsImpl implements IMCSDataStats
	{
		/**
		 * Head of the static free-list of recycled records, linked through next and touched only
		 * under the class lock.
		 */
		private static StatInfo pool;

		private static boolean enabled = true;
		
		/**
		 * When false, the add methods record nothing and both rate getters return 0.
		 */
		private boolean active = true;
		private long receivedBytes = 0;
		private long sentBytes = 0;
		private int minReceiveRate = 0;
		private int maxReceiveRate = 0;
		private int minSendRate = 0;
		private int maxSendRate = 0;
		
		private StatInfo sendHead = null;
		private StatInfo receiveHead = null;
		
		/**
		 * Window length in milliseconds; older records drop out of the rate.
		 */
		private static final int RATE_MEASURING_PERIOD = 2000;

		public static boolean isEnabled()
	    	{
	    	return enabled;
	    	}
	    	
	    /**
	     * Pops a record from the free-list, or allocates one when the list is empty, then resets
	     * it and stamps the current time.
	     */
	    static private StatInfo obtainStatInfo()
		    {
		    StatInfo result = null;
		    synchronized(MCSDataStatsImpl.class)
			    {	    
		        if (pool != null)
		        	{
		            result = pool;
		            pool = pool.next;
		        	}
			    }
		    if (result == null)
		    	{
		    	result = new StatInfo();
		    	}
		    result.next = null;
		    result.count = 0;
		    result.time = new Date().getTime();
		    return result;
		    }
	
		static private void releaseStatInfo(StatInfo info)
			{
			if (info != null)
				{
				synchronized(MCSDataStatsImpl.class)
					{
				    info.next = pool;
				    pool = info;
					}
				}
			}

    	@Override
    	public void addSent(int count)
    		{
	    	if (active)
		    	{	    					
			    StatInfo info = obtainStatInfo();
			    synchronized(this)
				    {
			    	sentBytes += count;
				    if (info != null)
					    {	    					
					    info.count = count;
					    info.next = sendHead;
					    sendHead = info;
			
					    // Computing the rate here also trims expired records; the min and max then
					    // track the extremes seen so far.
					    int rate = getSendRate();
					    // Zero doubles as "unset": with min 0 and a new rate 300, min becomes 300;
					    // a later rate of 0 sets it to 0, and the next 200 replaces that.
					    if (minSendRate == 0 || minSendRate > rate)
						    {
						    minSendRate = rate;
						    }
					    if (maxSendRate < rate)
						    {
						    maxSendRate = rate;
						    }
					    }
				    }
		    	}
    		}

    	@Override
    	public void addReceived(int count)
    		{
	    	if (active)
		    	{	    			
			    StatInfo info = obtainStatInfo();
			    synchronized(this)
				    {
				    receivedBytes += count;
				    if (info != null)
				    	{	    					
					    info.count = count;
					    info.next = receiveHead;
					    receiveHead = info;
	
					    int rate = getReceiveRate();
					    if (minReceiveRate == 0 || minReceiveRate > rate)
						    {
						    minReceiveRate = rate;
						    }
					    if (maxReceiveRate < rate)
						    {
						    maxReceiveRate = rate;
						    }
					    }
				    }
            	}
    		}

    	
    	/**
    	 * Sums counts of records inside the window, cuts the list after the last of them, recycles
    	 * the rest, and scales the sum to bytes per second.
    	 */
    	public int getSendRate()
    		{
    		if (!active)
    			{
    			return 0;
    			}
    		int rate = 0;
    		StatInfo info;
    		StatInfo prev = null;
    		StatInfo head;
	
    		long now = new Date().getTime();
	
    		synchronized (this)
	    		{
	    		head = sendHead;
	    		// The list is newest first, so the walk stops at the first expired record and
	    		// everything after it is older still.
	    		while (head != null && (int)(now - head.time) <= RATE_MEASURING_PERIOD)
		    		{
		    		rate += head.count;
		    		info = head.next;
		    		prev = head;
		    		head = info;
		    		}
	    		// prev is null when even the newest record has expired, so the whole list is
	    		// dropped.
	    		if (head != null)
		    		{
		    		if (prev != null)
			    		{
			    		prev.next = null;
			    		}
		    		else
			    		{
			    		sendHead = null;
			    		}
		    		while (head != null)
			    		{
			    		info = head.next;
			    		releaseStatInfo(head);
			    		head = info;
			    		}
		    		}
	    		if (rate == 0)
		    		{
		    		return 0;
		    		}
	    		// Example: 3000 bytes within the last 2000 ms gives 3000*1000/2000 = 1500; the
	    		// long cast keeps the multiplication from overflowing int.
	    		rate = (int) (((long) rate * 1000) / RATE_MEASURING_PERIOD);
	    		}
    		return rate;
    		}
    	
    	public int getReceiveRate()
    		{
    		if (!active)
    			{
    			return 0;
    			}
    		int rate = 0;
    		StatInfo info;
    		StatInfo prev = null;
    		StatInfo head;
	
    		long now = new Date().getTime();
	
    		synchronized(this)
	    		{
	    		head = receiveHead;
	    		while (head != null && (int)(now - head.time) <= RATE_MEASURING_PERIOD)
	    			{
	    			rate += head.count;
	    			info = head.next;
	    			prev = head;
	    			head = info;
	    			}
	    		if (head != null)
		    		{
		    		if (prev != null)
			    		{
			    		prev.next = null;
			    		}
		    		else
			    		{
			    		receiveHead = null;
			    		}
		    		while (head != null)
			    		{
			    		info = head.next;
			    		releaseStatInfo(head);
			    		head = info;
			    		}		    		
		    		}
	    		if (rate == 0)
		    		{
		    		return 0;
		    		}
	    		rate = (int) (((long) rate * 1000) / RATE_MEASURING_PERIOD);
	    		}
    		return rate;
    		}

    	//each instance of class StatInfo represents the record about an amount of data sent or received
	    static private class StatInfo
		    {
		    /**
		     * Bytes of one call, its millisecond stamp, and the next older record or next free
		     * record.
		     */
		    int count;
		    long time;
		    StatInfo next;
		    }
}

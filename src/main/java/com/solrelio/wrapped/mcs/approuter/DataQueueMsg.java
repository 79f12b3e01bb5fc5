package com.solrelio.wrapped.mcs.approuter;

import com.solrelio.wrapped.mcs.common.MCSException;

/**
 * Implements a specialized FIFO queue that stores MsgInfo objects
 * 
 */
public class DataQueueMsg {

	/**
	 * Slot 0 is first filled only after a wrap, because both indices advance before use.
	 */
	private int capacity;
	private int readIndex;
	private int writeIndex;
	private int count;
	
	private MsgInfo messages[];
	/**
	 * Accepts an capacity argument which is the maximum size of the queue
	 */
	public DataQueueMsg(int capacity) {
		this.capacity = capacity;
		readIndex = 0;
		writeIndex = 0;
		count = 0;
		
		messages = new MsgInfo[capacity];
	}

	/**
	 * Removes an object from the top of the queue
	 * @return the removed object
	 * @throws MCSException in case the queue is empty
	 */
	public MsgInfo dequeue() throws MCSException {
		MsgInfo retVal = null;
		if (isEmpty()) {
			throw new MCSException("DataQueueMsg - Queue underflow");
		}
		else {
			--count;
		
			// The index advances before the read, matching enqueue, which advances before the
			// write.
			readIndex = (readIndex+1)%capacity;
		
			retVal = messages[readIndex];
		}
		
		return retVal;
	}
	
	public boolean isEmpty() {
		return (count == 0);
	}
	
	public boolean isFull() {
		return (count == capacity);
	}
	
	/**
	 * Push the specified object to the queue
	 * 
	 * @param data
	 *            the object to be added
	 */
	public void enqueue(MsgInfo data) throws MCSException {
		// Capacity is a hard limit; a full queue rejects the new item and keeps the existing ones.
		if (isFull()) {
			throw new MCSException("DataQueueMsg - Overflow");
		}
		else {
			++count;
			
			// With capacity 3, writes go to slots 1, 2, 0 in turn.
			writeIndex = (writeIndex+1)%capacity;
			
			messages[writeIndex] = data;
		}
	}

	public int size() {
		return count;
	}
}

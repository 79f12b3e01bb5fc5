package com.solrelio.wrapped.mcs.utils;

import com.solrelio.wrapped.mcs.common.MCSException;

/**
 * Circular queue of fixed capacity, which must be above zero. head is the slot before the first
 * element and tail is the last element.
 */
public class DataQueueArr {
	private byte[][] items; // array that stores elements
	private int size; // number of elements in the queue
	private int capacity;
	private int head; // index of head element
	private int tail; // back index of rear element

	// Constructor
	public DataQueueArr(int capacity) {
		this.capacity = capacity;
		head = 0;
		tail = 0;
		size = 0;

		items = new byte[capacity][];
	}

	/**
	 * Compares references, not array contents.
	 */
	private boolean containsInRange(byte[]data, int startIdx, int endIdx) {
		boolean bRetVal = false;
		
		for(int i = startIdx; i <= endIdx; i++) {
			if(items[i] == data) {
				bRetVal = true;
				break;
			}
		}
		
		return bRetVal;
	}
	
	public boolean contains(byte[]data) {
		boolean bRetVal = false;
		
		if (size != 0) {
			if(head < tail) {
				bRetVal = containsInRange(data, head+1, tail);
			} else {
				// This also covers a full queue, where head equals tail.
				bRetVal = containsInRange(data, head+1,capacity-1) || containsInRange(data, 0, tail);
			}
		}
		
		return bRetVal;
	}
	
	// Utility function to dequeue the front element
	public byte[] dequeue() throws MCSException {
		// check for queue underflow
		if (isEmpty()) {
			throw new MCSException("DataQueueArr - Queue underflow");
		}

		size--;

		head = (head + 1) % capacity;
		byte[] retval = items[head];
		// Clears the slot so the queue no longer holds a reference to the returned array.
		items[head] = null;

		return retval;
	}

	// Utility function to check if the queue is empty or not
	public  boolean isEmpty() {
		return size == 0;
	}

	// Utility function to check if the queue is full or not
	public  boolean isFull() {
		return size == capacity;
	};

	// Utility function to return front element in the queue
	public  byte[] peek() throws MCSException {
		if (isEmpty()) {
			throw new MCSException("DataQueueArr - Queue underflow");
		}

		int index = (head + 1) % capacity;
		return items[index];
	}

	// Utility function to add an item to the queue
	public  void enqueue(byte[] item) throws MCSException {
		// check for queue overflow
		if (isFull()) {
			// Throws instead of overwriting when full, so no queued array is lost.
			throw new MCSException("DataQueueArr - Overflow");
		}

		size++;
		tail = (tail + 1) % capacity;

		items[tail] = item;
	}

	public int getSize() {
		return size;
	}
}

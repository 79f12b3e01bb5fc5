package com.solrelio.wrapped.mcs.utils;

import com.solrelio.wrapped.mcs.common.MCSException;

// Java program to implement queue using an array

public class DataQueueInt {
	/**
	 * Circular int queue of fixed capacity, which must be above zero, or the modulo divides by
	 * zero.
	 */
	private int[] items; // array that stores elements
	private int size; // number of elements in the queue
	private int capacity;
	private int head; // index of head element
	private int tail; // back index of rear element

	// Constructor
	public DataQueueInt(int capacity) {
		this.capacity = capacity;
		head = 0;
		tail = 0;
		size = 0;

		items = new int[capacity];
	}

	// Utility function to dequeue the front element
	public int dequeue() throws MCSException {
		// check for queue underflow
		if (isEmpty()) {
			throw new MCSException("DataQueueInt - Queue underflow");
		}

		size--;

		// head moves onto the element being returned; the old value stays in the array until it is
		// overwritten.
		head = (head + 1) % capacity;
		return items[head];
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
	public  int peek() throws MCSException {
		if (isEmpty()) {
			throw new MCSException("DataQueueInt - Queue underflow");
		}

		int index = (head + 1) % capacity;
		return items[index];
	}

	// Utility function to add an item to the queue
	public  void enqueue(int id) throws MCSException {
		// check for queue overflow
		if (isFull()) {
			// Throws instead of overwriting when full.
			throw new MCSException("DataQueueInt - Overflow");
		}

		size++;
		tail = (tail + 1) % capacity;

		items[tail] = id;
	}
}

/*
 * A fixed ten-slot list of listeners that can be iterated while items are added or removed.
 * maxIndex is the highest occupied slot, so scans stop there. Callers iterate with firstIndex,
 * then nextIndex, until they get -1.
 */
package com.solrelio.wrapped.mcs.utils;

import java.util.Arrays;

public class NotificationList {

	protected Object items[] = new Object[10];
	protected int maxIndex = -1;

	public void clear() {
		synchronized (this) {
			maxIndex = 0;
			Arrays.fill(items, null);
		}
	}

	public int nextIndex(int index) {
		synchronized (this) {
			do {
				index++;
			} while (index <= maxIndex && items[index] == null);
			return index > maxIndex ? -1 : index;
		}
	}

	public Object get(int index) {
		synchronized (this) {
			return index == -1 ? null : items[index];
		}
	}

	public void add(Object source) {
		synchronized (this) {
			maxIndex = -1;
			boolean bInserted = false;
			// The object goes into the first free slot, and duplicates are allowed; if all ten
			// slots are taken, it is not stored.
			for (int i = 0; i < 10; ++i) {
				if (items[i] == null) {
					if (!bInserted) {
						items[i] = source;
						maxIndex = i;
						bInserted = true;
					}
				} else {
					maxIndex = i;
				}
			}
		}
	}

	public int firstIndex() {
		return nextIndex(-1);
	}

	public void remove(Object source) {
		synchronized (this) {
			maxIndex = -1;
			for (int i = 0; i < 10; ++i) {
				// Compares by identity and clears every matching slot.
				if (items[i] == source) {
					items[i] = null;
				} else {
					if (items[i] != null) {
						maxIndex = i;
					}
				}
			}
		}
	}
}

/*
 * Keeps byte arrays in memory under long keys, adding their lengths into usedBytes and evicting
 * the eldest entries once that total passes capacity. A capacity of zero turns add, get, remove
 * and removeRange into no-ops.
 */
package com.renvinor.cache;

import com.renvinor.utils.LinkedLongHashMap;

public class CompressedMemoryCache {
	private int capacity;
	private int usedBytes;

	private LinkedLongHashMap<byte[]> entries = new LinkedLongHashMap<byte[]>() {
		@Override
		protected boolean removeEldestEntry(long key, byte[] value) {
			if (usedBytes > capacity) {
				usedBytes -= value.length;
				return true;
			}
			return false;
		}
	};

	public synchronized void setSize(int capacity) {
		this.capacity = capacity;
		entries.removeEldestEntries();
	}

	public synchronized void clear() {
		entries.clear();
		usedBytes = 0;
	}

	public synchronized void add(long key, byte[] data) {
		if (capacity == 0) {
			return;
		}
		usedBytes += data.length;
		entries.put(key, data);
	}

	public synchronized byte[] get(long key) {
		if (capacity == 0) {
			return null;
		}
		return entries.get(key);
	}

	public synchronized void remove(long key) {
		if (capacity == 0) {
			return;
		}
		byte[] data = entries.get(key);
		if (data == null) {
			return;
		}
		usedBytes -= data.length;
		entries.remove(key);
	}

	public synchronized void removeRange(long fromKey, long toKey) {
		if (capacity == 0) {
			return;
		}

		// Keys are copied into an array first so that removals don't disturb the loop. The range
		// is half-open: with 10 and 20, keys 10 through 19 go and 20 stays.
		long[] keys = entries.keys().toArray();
		for (long key : keys) {
			if (key < fromKey || key >= toKey) {
				continue;
			}
			byte[] data = entries.get(key);
			if (data != null) {
				usedBytes -= data.length;
				entries.remove(key);
			}
		}
	}

}

/*
 * Tracks the sizes of blobs held by a pluggable DataStore and evicts the eldest from both the size
 * map and the store once usedBytes passes capacity. Eviction is held back while lock has been
 * called more times than unlock, and resumes when the count returns to zero. Store failures are
 * logged. Add and eviction undo their size bookkeeping on failure, so the map stays in step with
 * the store.
 */
package com.renvinor.cache;

import com.renvinor.log.Log;
import com.renvinor.utils.LinkedLongHashMap;

import java.util.List;

public class NMLPersistentCache {
	public static class CacheEntry {
		public final long id;
		public final int size;

		public CacheEntry(long id, int size) {
			this.id = id;
			this.size = size;
		}
	}

	public interface DataStore {
		List<CacheEntry> getSortedEntries();

		void add(long id, byte[] data);

		void remove(long id);

		byte[] get(long id);
	}

	private DataStore dataStore;
	private int capacity;
	private int usedBytes;
	private int lockCount;

	private LinkedLongHashMap<Integer> entrySizes = new LinkedLongHashMap<Integer>() {
		@Override
		protected boolean removeEldestEntry(long key, Integer value) {
			// If the store delete fails, usedBytes is restored and false is returned, so the entry
			// stays tracked rather than being dropped while its data remains in the store.
			if (lockCount == 0 && usedBytes > capacity) {
				usedBytes -= value;
				if (dataStore != null) {
					try {
						dataStore.remove(key);
					} catch (RuntimeException e) {
						Log.debug("NMLPersistentCache: data store exception: " + e.getMessage());
						usedBytes += value;
						return false;
					}
				}
				return true;
			} else return false;
		}
	};

	public NMLPersistentCache(int capacity) {
		this.capacity = capacity;
		this.usedBytes = 0;
		this.lockCount = 0;
		this.dataStore = null;
	}

	public DataStore getDataStore() {
		return dataStore;
	}

	/**
	 * Replaces all tracking with the store's own listing. Entries are put in list order, so that
	 * order decides which ones count as eldest. No eviction is run directly here.
	 */
	public synchronized void setDataStore(DataStore dataStore) {
		this.dataStore = dataStore;
		entrySizes.clear();
		usedBytes = 0;
		if (dataStore != null) {
			List<CacheEntry> entries = dataStore.getSortedEntries();
			for (CacheEntry entry : entries) {
				usedBytes += entry.size;
				entrySizes.put(entry.id, entry.size);
			}
		}
	}

	public synchronized void setSize(int capacity) {
		this.capacity = capacity;
		entrySizes.removeEldestEntries();
	}

	public synchronized void lock() {
		lockCount++;
	}

	public synchronized void unlock() {
		if (lockCount <= 0) {
			// Each unlock must pair with a lock; an extra unlock throws instead of letting the
			// count go negative.
			throw new RuntimeException("Lock count already zero");
		}
		lockCount--;
		if (lockCount == 0) {
			// Runs any eviction that was held back while locked.
			entrySizes.removeEldestEntries();
		}
	}

	public synchronized void add(long key, byte[] data) {
		if (dataStore == null || capacity == 0) {
			return;
		}
		usedBytes += data.length;
		entrySizes.put(key, data.length);
		// Sizes are recorded before the store write, so a failed write has to take them out again.
		try {
			dataStore.add(key, data);
		} catch (RuntimeException e) {
			Log.debug("NMLPersistentCache: data store exception: " + e.getMessage());
			usedBytes -= data.length;
			entrySizes.remove(key);
		}
	}

	public synchronized boolean contains(long key) {
		if (dataStore == null || capacity == 0) {
			return false;
		}

		Integer size = entrySizes.getWithoutMod(key);
		if (size != null) {
			return true;
		}
		return false;
	}

	public synchronized byte[] get(long key) {
		if (dataStore == null || capacity == 0) {
			return null;
		}
		Integer size = entrySizes.get(key);
		try {
			return dataStore.get(key);
		} catch (RuntimeException e) {
			Log.debug("NMLPersistentCache: data store exception: " + e.getMessage());
			return null;
		}
	}

	public synchronized void remove(long key) {
		if (dataStore == null) {
			return;
		}

		Integer size = entrySizes.get(key);
		if (size == null) {
			return;
		}
		usedBytes -= size;
		entrySizes.remove(key);
		try {
			dataStore.remove(key);
		} catch (RuntimeException e) {
			Log.debug("NMLPersistentCache: data store exception: " + e.getMessage());
			usedBytes += size;
		}
	}
}

/*
 * Mirrors a database of cached blobs with an in-memory map of entry sizes, so usage can be counted
 * and the eldest entries evicted from both once usedBytes exceeds capacity. setPath closes any
 * open database and opens the one at the new path, loading its entry sizes into the map. Database
 * errors are logged and swallowed. While no database is open, reads return null or false and
 * writes do nothing.
 */
package com.renvinor.cache;

import com.renvinor.db.PersistentCacheDbHelper;
import com.renvinor.log.Log;
import com.renvinor.utils.LinkedLongHashMap;
import com.renvinor.utils.LongMap;

import java.util.List;

public class PersistentCache {
	private String path;
	private int capacity;
	private int usedBytes;
	private PersistentCacheDbHelper dbHelper;

	private LinkedLongHashMap<Integer> entrySizes = new LinkedLongHashMap<Integer>() {
		@Override
		protected boolean removeEldestEntry(long key, Integer value) {
			// A failed database delete is only logged; the entry still leaves the map and its size
			// is still subtracted.
			if (usedBytes > capacity) {
				usedBytes -= value;
				try {
					dbHelper.remove(key);
				} catch (RuntimeException e) {
					Log.debug("PersistentCache: database exception: " + e.getMessage());
				}
				return true;
			} else return false;
		}
	};

	public synchronized void setPath(String path) {
		// reopenDb does nothing while a helper exists, so the old one has to be closed first for
		// the new path to take effect.
		closeDb();
		this.path = path;
		reopenDb();
	}

	public synchronized void setSize(int capacity) {
		this.capacity = capacity;
		entrySizes.removeEldestEntries();
	}

	public synchronized void clear() {
		try {
			dbHelper.clear();
			entrySizes.clear();
			usedBytes = 0;
		} catch (RuntimeException e) {
			Log.debug("PersistentCache: database exception: " + e.getMessage());
		}
	}

	public synchronized void add(long key, byte[] data) {
		if (dbHelper == null || capacity == 0) {
			return;
		}
		usedBytes += data.length;
		entrySizes.put(key, data.length);
		try {
			dbHelper.add(key, data);
		} catch (RuntimeException e) {
			Log.debug("PersistentCache: database exception: " + e.getMessage());
		}
	}

	public synchronized boolean contains(long key) {
		if (dbHelper == null || capacity == 0) {
			return false;
		}
		return entrySizes.containsKey(key);
	}

	public synchronized byte[] get(long key) {
		if (dbHelper == null || capacity == 0) {
			return null;
		}
		Integer size = entrySizes.get(key);
		try {
			return dbHelper.get(key);
		} catch (RuntimeException e) {
			Log.debug("PersistentCache: database exception: " + e.getMessage());
			return null;
		}
	}

	public synchronized void remove(long key) {
		if (dbHelper == null) {
			return;
		}
		Integer size = entrySizes.get(key);
		if (size == null) {
			return;
		}
		usedBytes -= size;
		entrySizes.remove(key);
		try {
			dbHelper.remove(key);
		} catch (RuntimeException e) {
			Log.debug("PersistentCache: database exception: " + e.getMessage());
		}
	}

	public synchronized void removeRange(long fromKey, long toKey) {
		if (dbHelper == null) {
			return;
		}
		// evict memory map entries
		long[] keys = entrySizes.keys().toArray();
		// Keys are snapshotted before any removal. The range is half-open, so fromKey is removed
		// and toKey is kept.
		for (long key : keys) {
			if (key < fromKey || key >= toKey) {
				continue;
			}
			Integer size = entrySizes.get(key);
			if (size != null) {
				usedBytes -= size;
				entrySizes.remove(key);
			}
		}
		// remove database entries
		try {
			dbHelper.removeRange(fromKey, toKey);
		} catch (RuntimeException e) {
			Log.debug("PersistentCache: database exception: " + e.getMessage());
		}
	}

	public synchronized void reopenDb() {
		if (dbHelper != null || path == null) {
			return;
		}
		dbHelper = new PersistentCacheDbHelper(path);
		// If loadDb throws, the helper stays open but the map and counter keep their earlier
		// contents, because they are reset only after loading returns.
		try {
			// initialize memory map and usage counter
			List<LongMap.Entry<Integer>> entries = dbHelper.loadDb();
			entrySizes.clear();
			usedBytes = 0;
			for (LongMap.Entry<Integer> entry : entries) {
				usedBytes += entry.getValue();
				entrySizes.put(entry.getKey(), entry.getValue());
			}
		} catch (RuntimeException e) {
			Log.error("PersistentCache: error while loading tile info from database: " + e.getMessage());
		}
	}

	public synchronized void closeDb() {
		if (dbHelper != null) {
			try {
				dbHelper.closeDb();
			} catch (RuntimeException e) {
				Log.error("PersistentCache: error while closing database: " + e.getMessage());
			}
			// Nulled even when closing throws, so that a later reopenDb can build a fresh helper.
			dbHelper = null;
		}
	}
}

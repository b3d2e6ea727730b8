/*
 * Manages OpenGL textures built from bitmaps in stages. add queues a bitmap, and
 * createAndDeleteTextures uploads one queued bitmap per call into the active set. Entries evicted
 * from the active set by the byte budget move to a cached set. get returns a texture id, moves a
 * cached texture back to active, and stamps it with the current frame. On the next
 * createAndDeleteTextures, cached textures not stamped in the current or previous frame are
 * deleted. GL calls happen only in createAndDeleteTextures, so the other methods just move entries
 * between the sets and the queue.
 */
package com.renvinor.cache;

import android.graphics.Bitmap;

import com.renvinor.utils.GLUtils;
import com.renvinor.utils.LinkedLongHashMap;
import com.renvinor.utils.LongHashMap;
import com.renvinor.utils.LongMap;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import javax.microedition.khronos.opengles.GL10;

public class TextureMemoryCache {
	private LinkedLongHashMap<TextureEntry> activeTextures = new LinkedLongHashMap<TextureEntry>() {
		@Override
		protected boolean removeEldestEntry(long key, TextureEntry value) {
			// Evicted textures keep their GL id in cachedTextures rather than being deleted here,
			// because deletion needs the GL handle that is passed to createAndDeleteTextures.
			if (usedBytes > capacity) {
				usedBytes -= value.byteSize;
				cachedTextures.put(key, value);
				return true;
			} else {
				return false;
			}
		}
		
		@Override
		public String toString() {
			String s = "";
			LinkedLongHashMap.LinkedEntry e = this.head;
			while (e != null) {
				s += ((TextureEntry)e.value).key + "; ";
				e = e.next;
			}
			return s;
		}
	};
	private LongHashMap<TextureEntry> cachedTextures = new LongHashMap<TextureEntry>();
	private List<TextureEntry> pendingUploads = new LinkedList<TextureEntry>();
	private int frameCounter = 0;
	private int capacity;
	private int usedBytes;
	
	public synchronized void setSize(int capacity) {
		this.capacity = capacity;
		activeTextures.removeEldestEntries();
	}
	
	public synchronized void clear() {
		// Active entries move to the cached set and every cached one is marked -1. get then no
		// longer returns them, and a later createAndDeleteTextures deletes them. The upload queue
		// is also emptied.
		usedBytes = 0;
		// copy entries from active set to cached set
		long[] keys = activeTextures.keys().toArray();
		for (long key : keys) {
			cachedTextures.put(key, activeTextures.get(key));
		}
		activeTextures.clear();
		Iterator<LongMap.Entry<TextureEntry>> i = cachedTextures.entrySetIterator();
		while (i.hasNext()) {
			LongMap.Entry<TextureEntry> entry = i.next();
			entry.getValue().lastUsedFrame = -1;
		}
		pendingUploads.clear();
	}
	
	public synchronized void add(long key, Bitmap bitmap) {
		TextureEntry entry = new TextureEntry(key, bitmap);
		// check if we already have a pending upload for this key
		for (ListIterator<TextureEntry> i = pendingUploads.listIterator(); i.hasNext(); ) {
			TextureEntry upload = i.next();
			// A newer bitmap for a key that is still queued replaces the queued one in its slot
			// and recycles the old bitmap, so at most one upload per key waits in the queue.
			if (upload.key == key) {
				upload.bitmap.recycle();
				i.set(entry);
				return;
			}
		}
		pendingUploads.add(entry);
	}
	
	public synchronized void removeRange(long fromKey, long toKey) {
		// remove active textures
		long[] keys = activeTextures.keys().toArray();
		for (long key : keys) {
			if (key < fromKey || key >= toKey) {
				continue;
			}
			TextureEntry texture = activeTextures.get(key);
			if (texture != null) {
				usedBytes -= texture.byteSize;
				activeTextures.remove(key);
				// Marked -1 as in clear, so a later createAndDeleteTextures deletes it.
				texture.lastUsedFrame = -1;
				cachedTextures.put(key, texture);
			}			
		}
		// remove pending uploads
		for (ListIterator<TextureEntry> i = pendingUploads.listIterator(); i.hasNext(); ) {
			TextureEntry upload = i.next();
			if (upload.key < fromKey || upload.key >= toKey) {
				continue;
			}
			i.remove();
		}
	}
	
	public synchronized int get(long key) {
		// try active textures
		TextureEntry texture = activeTextures.get(key);
		if (texture != null) {
			texture.lastUsedFrame = frameCounter;
			return texture.textureId;
		}
		
		// try stored textures
		texture = cachedTextures.get(key);
		// -1 marks textures dropped by clear or removeRange. They are never revived, only
		// deleted, so they stay in cachedTextures.
		if (texture == null || texture.lastUsedFrame == -1) {
			return 0;
		}
		// Reviving a cached texture counts its bytes against capacity again.
		cachedTextures.remove(key);
		usedBytes += texture.byteSize;
		activeTextures.put(key, texture);
		texture.lastUsedFrame = frameCounter;
		return texture.textureId;
	}
	
	public synchronized int getWithoutMod(long key) {
		// try active textures
		TextureEntry texture = activeTextures.getWithoutMod(key);
		if (texture != null) {
			texture.lastUsedFrame = frameCounter;
			return texture.textureId;
		}
		
		// try stored textures
		texture = cachedTextures.get(key);
		if (texture == null || texture.lastUsedFrame == -1) {
			return 0;
		}
		texture.lastUsedFrame = frameCounter;
		return texture.textureId;
	}
	
	public synchronized int createAndDeleteTextures(GL10 gl) {
		int updateCount = 0;
		
		// upload a single pending texture
		if (pendingUploads.size() > 0) {
			Iterator<TextureEntry> it = pendingUploads.iterator();
			if (it.hasNext()) {
				TextureEntry entry = it.next();
				it.remove();
				
				// create and load texture
				entry.lastUsedFrame = frameCounter;
				entry.textureId = GLUtils.buildMipmaps(gl, entry.bitmap);
				gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
				gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
				entry.bitmap.recycle();
				entry.bitmap = null;
				
				// delete previous texture for the same key (if any) from active textures
				TextureEntry oldActiveTexture = activeTextures.get(entry.key);
				if (oldActiveTexture != null) {
					usedBytes -= oldActiveTexture.byteSize;
					activeTextures.remove(oldActiveTexture.key);
					GLUtils.deleteTexture(gl, oldActiveTexture.textureId);
				}
				
				usedBytes += entry.byteSize;
				activeTextures.put(entry.key, entry);
				updateCount++;
			}
		}
		
		// check cached textures and delete unused ones
		if (!cachedTextures.isEmpty()) {
			Iterator<LongMap.Entry<TextureEntry>> it = cachedTextures.entrySetIterator();
			while (it.hasNext()) {
				LongMap.Entry<TextureEntry> entry = it.next();
				TextureEntry texture = entry.getValue();
				// A cached texture survives only if it was used in this frame or the previous one.
				// With frameCounter 10, lastUsedFrame 9 or 10 survives and 8 is deleted. An entry
				// marked -1 is deleted except when frameCounter is 0.
				if (texture.lastUsedFrame != frameCounter && texture.lastUsedFrame + 1 != frameCounter) {
					GLUtils.deleteTexture(gl, texture.textureId);
					it.remove();
				}
			}
		}
		frameCounter++;
		return updateCount;
	}
	
	public synchronized void onSurfaceCreated(GL10 gl) {
		// Forgets every entry and restarts the frame count without calling deleteTexture.
		activeTextures.clear();
		cachedTextures.clear();
		pendingUploads.clear();
		usedBytes = 0;
		frameCounter = 0;
	}
	
	private class TextureEntry {
		public final long key;
		public final int byteSize;
		public Bitmap bitmap;
		public int lastUsedFrame;
		public int textureId;
		
		public TextureEntry(long key, Bitmap bitmap) {
			this.key = key;
			// we estimate the space required for mipmaps to be 33% more than space for the main bitmap
			this.byteSize = (int)(bitmap.getRowBytes() * bitmap.getHeight() * 1.33f);
			this.bitmap = bitmap;
		}
	}
}

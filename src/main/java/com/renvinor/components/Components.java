/*
 * Builds and holds the shared map services: the three tile caches, two task pools of size 1, and a
 * set of tile ids being fetched; then layers, constraints, options and renderers, each handed this
 * container. Order matters: the caches and pools are assigned first because the Options
 * constructor sets cache sizes and later installs handlers on both pools. Renderers come last, so
 * Options setters that reach the renderer work only once construction is complete.
 */
package com.renvinor.components;

import com.renvinor.cache.CompressedMemoryCache;
import com.renvinor.cache.PersistentCache;
import com.renvinor.cache.TextureMemoryCache;
import com.renvinor.layers.Layers;
import com.renvinor.renderers.MapRenderers;
import com.renvinor.tasks.CancelableThreadPool;
import com.renvinor.utils.LongHashMap;

public class Components {
	public final RetrievingTileSet retrievingTiles;
	public final TextureMemoryCache textureMemoryCache;
	public final CompressedMemoryCache compressedMemoryCache;
	public final PersistentCache persistentCache;
	public final CancelableThreadPool rasterTaskPool, vectorTaskPool;
	public final Options options;
	public final Layers layers;
	public final Constraints constraints;
	public final MapRenderers mapRenderers;

	public Components() {
		retrievingTiles = new RetrievingTileSet();
		textureMemoryCache = new TextureMemoryCache();
		compressedMemoryCache = new CompressedMemoryCache();
		persistentCache = new PersistentCache();
		rasterTaskPool = new CancelableThreadPool(1);
		vectorTaskPool = new CancelableThreadPool(1);
		
		// These constructors receive this before it is fully built; any field they read must
		// already be assigned above.
		layers = new Layers(this);
		constraints = new Constraints(this);
		options = new Options(this);
		mapRenderers = new MapRenderers(this);
	}
	
	/**
	 * Thread-safe set of tile ids currently being retrieved, using a LongHashMap as a set with one
	 * shared marker as every value; each method locks on the set instance.
	 */
	public static class RetrievingTileSet {
		private static Object placeholderMarker = new Object();
		private LongHashMap<Object> tiles = new LongHashMap<Object>();
		
		public synchronized void add(long tileId) {
			// Adding an id that is already present just overwrites the marker, so duplicates are
			// harmless.
			tiles.put(tileId, placeholderMarker);
		}
		
		public synchronized void remove(long tileId) {
			tiles.remove(tileId);
		}
		
		public synchronized boolean contains(long tileId) {
			return tiles.containsKey(tileId);
		}
	}
}

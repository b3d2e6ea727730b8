package com.renvinor.rasterlayers;

import com.renvinor.components.Color;
import com.renvinor.components.Components;
import com.renvinor.components.MapTile;
import com.renvinor.components.TileBitmap;
import com.renvinor.layers.Layer;
import com.renvinor.log.Log;
import com.renvinor.projections.Projection;
import com.renvinor.rasterdatasources.RasterDataSource;
import com.renvinor.renderers.quadtree.QuadNode;
import com.renvinor.renderers.quadtree.QuadTile;
import com.renvinor.renderprojections.RenderProjection;
import com.renvinor.tasks.FetchTileTask;
import com.renvinor.utils.Const;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.List;

/**
 * Base class for raster based map layers. These layers provide raster
 * image tiles to be displayed on the map.
 */
public class RasterLayer extends Layer {
	public static class TileDrawData {
		public final long fullTileId;
		public final QuadTile mapTile;
		public final QuadNode texCoords;
		public final double[] tileVerts;
		public final float[] tileNormals;
		public final FloatBuffer tileTexCoordBuf;
		public final ShortBuffer indexBuf;

		public TileDrawData(long fullTileId, QuadTile mapTile,
				QuadNode texCoords, double[] tileVerts, float[] tileNormals,
				FloatBuffer tileTexCoordBuf, ShortBuffer indexBuf) {
			this.fullTileId = fullTileId;
			this.mapTile = mapTile;
			this.texCoords = texCoords;
			this.tileVerts = tileVerts;
			this.tileNormals = tileNormals;
			this.tileTexCoordBuf = tileTexCoordBuf;
			this.indexBuf = indexBuf;
		}
	}

	private class TilesChangedListener implements
			RasterDataSource.OnChangeListener {
		@Override
		public void onTilesChanged() {
			// cancel pending requests and clear caches
			long tileIdOffset = RasterLayer.this.tileIdOffset;
			// Each layer owns the tile-id range [tileIdOffset, tileIdOffset + TILE_ID_OFFSET);
			// only that range is cleared, so other layers' cached tiles survive.
			long tileIdEnd = RasterLayer.this.tileIdOffset + Const.TILE_ID_OFFSET;

			final Components components = getComponents();
			if (components != null) {
				// Spins until no raster worker is active, because a task still running could add
				// an old tile to a cache after the range was removed.
				while (true) {
					// Yielding before each retry gives running workers time to finish instead of
					// busy-looping on the lock.
					Thread.yield();
					// Cancelling, checking and removing all happen under the pool lock, so no new
					// task can start between the check and the cache removal.
					synchronized (components.rasterTaskPool) {
						// wait for the worker threads to finish
						components.rasterTaskPool.cancelAll();
						if (components.rasterTaskPool.getActiveWorkerCount() > 0) {
							continue;
						}

						if (persistentCaching) {
							components.persistentCache.removeRange(tileIdOffset,
									tileIdEnd);
						}
						if (memoryCaching) {
							components.compressedMemoryCache
									.removeRange(tileIdOffset, tileIdEnd);
						}

						components.textureMemoryCache.removeRange(tileIdOffset,
								tileIdEnd);
					}

					// Runs outside the pool lock and only after the caches are cleared, so the
					// renderer refetches fresh tiles. If the layer has no components, nothing is
					// cleared or refreshed.
					updateVisibleTiles();
					return;
				}
			}
		}
	}

	private class DataSourceFetchTask extends FetchTileTask {
		public DataSourceFetchTask(MapTile mapTile,
				Components components, long tileIdOffset) {
			super(mapTile, components, tileIdOffset);
		}

		@Override
		public void run() {
			// The base task runs first; loading, caching and cleanup follow on this thread.
			super.run();

			try {
				final TileBitmap bitmap = dataSource.loadTile(tile);
				// A null bitmap is only logged, so no cache gets an entry for this tile.
				if (bitmap == null) {
					Log.error("DataSourceFetchTask: no tile data");
				} else {
					// The persistent and compressed memory caches keep the compressed bytes; the
					// texture cache keeps the decoded bitmap.
					final byte[] data = bitmap.getCompressed();

					if (persistentCaching) {
						components.persistentCache.add(rasterTileId, data);
					}
					if (memoryCaching) {
						components.compressedMemoryCache.add(rasterTileId, data);
					}

					components.textureMemoryCache.add(rasterTileId,
							bitmap.getBitmap());
				}
			} catch (Exception e) {
				Log.error("DataSourceFetchTask: failed to fetch tile: "
						+ e.getMessage());
			}
			// Reached after success, a null bitmap or a caught exception alike.
			cleanUp();
		}
	}

	protected final RasterDataSource dataSource;

	protected final int minZoom;
	protected final int maxZoom;
	protected final int id;
	protected final long tileIdOffset;

	protected String location;

	protected TilesChangedListener dataSourceListener = null;

	protected Color tileColor = new Color(0xffffffff);
	protected boolean tileFading = true;

	protected int fetchPriority = 0;

	protected boolean memoryCaching = true;
	protected boolean persistentCaching = false;

	/**
	 * Replaced as a whole list; readers get either the old or the new list.
	 */
	protected volatile List<TileDrawData> visibleTiles;

	/**
	 * default constructor for RasterLayer.
	 * 
	 * @param dataSource
	 *            raster data source of tiles
	 * @param id
	 *            raster layer ID. This must be unique for each raster layer,
	 *            otherwise, problems with rendering caches will occur.
	 */
	public RasterLayer(RasterDataSource dataSource, int id) {
		super(dataSource.getProjection());

		this.dataSource = dataSource;
		// The zoom limits are read once here and do not follow later changes in the data source.
		this.minZoom = dataSource.getMinZoom();
		this.maxZoom = dataSource.getMaxZoom();

		this.id = id;
		// A unique id keeps the ranges of layers apart. For example, id 2 gives the range starting
		// at 2 * TILE_ID_OFFSET and ending before 3 * TILE_ID_OFFSET.
		this.tileIdOffset = id * Const.TILE_ID_OFFSET;

		this.location = null;
	}

	/**
	 * Internal constructor for RasterLayer without a data source
	 */
	protected RasterLayer(Projection projection, int minZoom, int maxZoom,
			int id, String location) {
		super(projection);

		// Without a data source, fetchTile throws and setComponents never registers a change
		// listener.
		this.dataSource = null;

		this.minZoom = minZoom;
		this.maxZoom = maxZoom;

		this.id = id;
		this.tileIdOffset = id * Const.TILE_ID_OFFSET;

		this.location = location;
	}

	@Override
	public void setRenderProjection(RenderProjection renderProjection) {
		// Compared by reference, so setting the same projection again does not trigger a layer
		// update.
		if (renderProjection == this.renderProjection) {
			return;
		}
		this.renderProjection = renderProjection;
		updateVisibleTiles();
	}

	/**
	 * Returns data source of this raster layer
	 * 
	 * @return used data source
	 */
	public RasterDataSource getDataSource() {
		return dataSource;
	}

	/**
	 * Returns minimum zoom level to display tile images.
	 * 
	 * @return minimum zoom level
	 */
	public int getMinZoom() {
		return minZoom;
	}

	/**
	 * Returns maximum zoom level to display tile images.
	 * 
	 * @return maximum zoom level
	 */
	public int getMaxZoom() {
		return maxZoom;
	}

	/**
	 * Returns color blend apply to every raster tile image
	 * 
	 * @return used color blend
	 */
	public Color getTileColor() {
		return tileColor;
	}

	/**
	 * Set blending color for raster tile images
	 * 
	 * @param tileColor
	 *            color blend. Default is 0xffffffff (do not change tile
	 *            colors).
	 */
	public void setTileColor(Color tileColor) {
		this.tileColor = tileColor;
		Components components = getComponents();
		if (components != null) {
			components.mapRenderers.getMapRenderer().requestRenderView();
		}
	}

	/**
	 * Returns whether to fade in the loaded tiles
	 * 
	 * @return true if tiles are faded in, false otherwise
	 */
	public boolean isTileFading() {
		return tileFading;
	}

	/**
	 * Set whether to fade in the loaded tiles
	 * 
	 * @param tileFading
	 *            true: tiles are faded in, false: tiles are displayed directly
	 *            after loading. Default is true (use fade-in effect for tiles).
	 */
	public void setTileFading(boolean tileFading) {
		this.tileFading = tileFading;
	}

	/**
	 * Returns download priority for raster tiles
	 * 
	 * @return current download priority
	 */
	public int getFetchPriority() {
		return fetchPriority;
	}

	/**
	 * Set download priority for raster tiles
	 * 
	 * @param fetchPriority
	 *            priority of threads for dealing with this layer. Default is 0.
	 */
	public void setFetchPriority(int fetchPriority) {
		this.fetchPriority = fetchPriority;
	}

	/**
	 * Check the usage of memory cache for compressed tiles
	 * 
	 * @return true if memory cache is in use, false otherwise
	 */
	public boolean isMemoryCaching() {
		return memoryCaching;
	}

	/**
	 * Specifies the usage of memory cache for compressed tiles
	 * 
	 * @param memoryCaching
	 *            true: memory cache is used (Default). false: not used
	 */
	public void setMemoryCaching(boolean memoryCaching) {
		this.memoryCaching = memoryCaching;
	}

	/**
	 * Check the usage of persistent cache for texture caching
	 * 
	 * @return true if persistent cache is in use, false otherwise
	 */
	public boolean isPersistentCaching() {
		return persistentCaching;
	}

	/**
	 * Specifies the usage of persistent cache for texture caching
	 * 
	 * @param persistentCaching
	 *            true: persistent cache is used. false: not used (default)
	 */
	public void setPersistentCaching(boolean persistentCaching) {
		this.persistentCaching = persistentCaching;
	}

	public int getId() {
		return id;
	}

	public long getTileIdOffset() {
		return tileIdOffset;
	}

	public synchronized List<TileDrawData> getVisibleTiles() {
		return visibleTiles;
	}

	public synchronized void setVisibleTiles(List<TileDrawData> visibleTiles) {
		this.visibleTiles = visibleTiles;

		final Components components = getComponents();
		// While the layer is detached, the list is stored but no redraw is requested.
		if (components != null) {
			components.mapRenderers.getMapRenderer().requestRenderView();
		}
	}

	/**
	 * Notifies the renderer that this layer has changed
	 */
	public void updateVisibleTiles() {
		final Components components = getComponents();
		if (components != null) {
			components.mapRenderers.getMapRenderer().layerChanged(this);
		}
	}

	protected void executeFetchTask(Runnable fetchTask) {
		final Components components = getComponents();
		if (components != null) {
			// Tasks are dropped silently while the layer has no components.
			components.rasterTaskPool.execute(fetchTask, fetchPriority);
		}
	}

	@Deprecated
	public void flush() {
	}

	public void fetchTile(MapTile mapTile) {
		if (dataSource == null) {
			throw new IllegalArgumentException("RasterLayer: data source not set!");
		}
		// Zoom levels outside [minZoom, maxZoom] are ignored without fetching.
		if (mapTile.zoom < minZoom || mapTile.zoom > maxZoom) {
			return;
		}
		final Components components = getComponents();
		if (components == null) {
			return;
		}
		final DataSourceFetchTask dataSourceTask = new DataSourceFetchTask(
				mapTile, components, tileIdOffset);
		executeFetchTask(dataSourceTask);
	}

	protected void registerDataSourceListener() {
		// set data source onChangeListener to update visible tiles if they
		// change
		dataSourceListener = new TilesChangedListener();
		dataSource.addOnChangeListener(dataSourceListener);
	}

	protected void unregisterDataSourceListener() {
		dataSource.removeOnChangeListener(dataSourceListener);
		dataSourceListener = null;
	}

	@Override
	public synchronized void setComponents(Components components) {
		super.setComponents(components);

		if (dataSource != null) {
			// The null check on the listener prevents a second registration when components are
			// set again; detaching removes it so the data source stops notifying this layer.
			if (components != null && dataSourceListener == null) {
				registerDataSourceListener();
			} else if (components == null && dataSourceListener != null) {
				unregisterDataSourceListener();
			}
		}
	}
}

/*
 * Shows a Mapsforge map with markers for active events, active units, the dispatched event and the
 * device position. onCreateView sets up the graphics factory, preferences, map view and tile cache
 * in that order, then createLayers either renders a local map file (offline mode) or downloads
 * tiles from the configured hosts, adds the markers and applies any pending focus point. The
 * fields mapView, tileCaches, focusPoint and the two current-marker fields are shared by all of
 * these steps. Later lifecycle callbacks branch on the same offline flag to pause, resume or save
 * the matching layer.
 */
package br.com.brilaria.smobileresponder.view.fragments;

import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import br.com.brilaria.smobileresponder.NavigationHelper;
import br.com.brilaria.smobileresponder.R;
import br.com.brilaria.smobileresponder.SMobileApplication;
import br.com.brilaria.smobileresponder.dataContracts.configuration.MapBounds;
import br.com.brilaria.smobileresponder.dataContracts.entities.AgencyEvent;
import br.com.brilaria.smobileresponder.dataContracts.entities.EventPriority;
import br.com.brilaria.smobileresponder.dataContracts.entities.Unit;
import br.com.brilaria.smobileresponder.manager.ActiveUnitsManager;
import br.com.brilaria.smobileresponder.manager.ApplicationManager;
import br.com.brilaria.smobileresponder.manager.EventsManager;
import br.com.brilaria.smobileresponder.manager.NetworkManager;
import br.com.brilaria.smobileresponder.manager.TrackerManager;
import br.com.brilaria.smobileresponder.manager.UnitsManager;
import br.com.brilaria.smobileresponder.network.IRequestHandler;
import br.com.brilaria.smobileresponder.network.requests.GetActiveUnitsRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.util.AndroidPreferences;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.datastore.MapDataStore;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.download.TileDownloadLayer;
import org.mapsforge.map.layer.download.tilesource.OnlineTileSource;
import org.mapsforge.map.layer.hills.HillsRenderConfig;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.model.IMapViewPosition;
import org.mapsforge.map.model.common.PreferencesFacade;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.InternalRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleMenu;

public class OfflineCustomLayerFragment extends Fragment {
	protected MapView mapView;
	protected TileRendererLayer tileRendererLayer;
	protected TileDownloadLayer downloadLayer;
	protected XmlRenderThemeStyleMenu renderThemeStyleMenu;
	/**
	 * Only the first cache is used, as the tile source for whichever layer createLayers builds, so
	 * createTileCaches must run before createLayers.
	 */
	protected List<TileCache> tileCaches = new ArrayList<TileCache>();
	protected PreferencesFacade preferencesFacade;

	/**
	 * Kept even while mapView is null, so a focus point set before the view exists is applied at
	 * the end of createLayers.
	 */
	protected Location focusPoint = null;
	/**
	 * Each of these two markers is tracked so the previous one can be removed from the layer list
	 * before a replacement is added.
	 */
	protected Marker currentPositionMarker;
	protected Marker currentEventMarker;

    /**
     * Read from the configuration on every call. createLayers builds only the renderer layer or
     * only the download layer depending on it, and the lifecycle callbacks use the same flag to
     * pick which one to touch.
     */
    public boolean isOfflineMode() {
        return ApplicationManager.getMobileConfiguration().getUseStoredTiles();
    }
	
	protected XmlRenderTheme getRenderTheme() {
		 return InternalRenderTheme.OSMARENDER;
	}
	
	protected void createLayers() {
        // Each ';'-separated entry becomes one tile host, so "a.example;b.example" yields two
        // hosts for the tile source to spread requests over.
        String[] mapUrlList = ApplicationManager.getMobileConfiguration().getMapTilesUrl().split(";");
        Location center = ApplicationManager.getMobileConfiguration().getStartMapLocation();
        int maxZoom = ApplicationManager.getMobileConfiguration().getMaxZoom();
        int minZoom = ApplicationManager.getMobileConfiguration().getMinZoom();

        if (isOfflineMode()) {
            MapDataStore mapFile = getMapFile();
            // Renders tiles locally from the vector map file, using the first tile cache and the
            // shared map position model.
            this.tileRendererLayer = new TileRendererLayer(this.tileCaches.get(0), mapFile, this.mapView.getModel().mapViewPosition, AndroidGraphicFactory.INSTANCE);
            // This branch uses the DEFAULT internal theme rather than the value from
            // getRenderTheme.
            this.tileRendererLayer.setXmlRenderTheme(InternalRenderTheme.DEFAULT);
            this.mapView.getLayerManager().getLayers().add(this.tileRendererLayer);
        }
        else {

            // Port 443 pairs with the "https" protocol set below.
            OnlineTileSource onlineTileSource = new OnlineTileSource(mapUrlList, 443);
            onlineTileSource.setName("Humanitarian")
                    .setAlpha(false)
                    .setParallelRequestsLimit(8)
                    .setProtocol("https")
                    .setTileSize(256)
                    .setZoomLevelMax((byte) maxZoom)
                    .setZoomLevelMin((byte) minZoom);
            onlineTileSource.setUserAgent("Mapsforge Samples");

            this.downloadLayer = new TileDownloadLayer(this.tileCaches.get(0), this.mapView.getModel().mapViewPosition, onlineTileSource, AndroidGraphicFactory.INSTANCE);
            this.mapView.getLayerManager().getLayers().add(this.downloadLayer);
            // In online mode the view itself is also limited to the configured zoom range. The
            // zoom controls get the same limits in createMapViews.
            this.mapView.setZoomLevelMin((byte) minZoom);
            this.mapView.setZoomLevelMax((byte) maxZoom);
        }
        // The configured start location and zoom 10 are only a default: the setFocusPoint call at
        // the end recenters at maximum zoom when a focus point was set earlier.
        this.mapView.setCenter(new LatLong(center.getLatitude(), center.getLongitude()));
        this.mapView.setZoomLevel((byte) 10);
        // Markers are added after the base layer so they are drawn on top of the tiles.
        updateEvents();
        updateActiveUnits();
        updateCurrentLocation(false);
        updateCurrentEvent(false);
        setFocusPoint(focusPoint, getZoomLevelMax());
	}
	
	/**
	 * The cache name comes from getPersistableId, so each subclass gets its own cache. The call
	 * reads mapView's model, so createMapViews must run first.
	 */
	protected void createTileCaches() {
		this.tileCaches.add(AndroidUtil.createTileCache(getActivity(), getPersistableId(),
				mapView.getModel().displayModel.getTileSize(), getScreenRatio(),
				this.mapView.getModel().frameBufferModel.getOverdrawFactor(), false));
	}
	
	protected void createControls() {
		this.initializePosition(this.mapView.getModel().mapViewPosition);
	}
	
	protected byte getZoomLevelMin() {
		return (byte) ApplicationManager.getMobileConfiguration().getMinZoom();
	}
	
	protected byte getZoomLevelMax() {
		return (byte) ApplicationManager.getMobileConfiguration().getMaxZoom();
	}

    /**
     * Mapsforge's BoundingBox takes (minLat, minLon, maxLat, maxLon), hence bottom, left, top,
     * right.
     */
    private BoundingBox getBoundingBox() {
        MapBounds bounds = ApplicationManager.getMobileConfiguration().getBoundsConstraint();
        return new BoundingBox(bounds.getBottom(), bounds.getLeft(), bounds.getTop(), bounds.getRight());
    }
	
	/**
	 * init reads the saved position from preferencesFacade, so createSharedPreferences must run
	 * before this. The map limit keeps panning within the configured bounds.
	 */
	protected void createMapViews(View root) {
		this.mapView = getMapView(root);
		this.mapView.getModel().init(this.preferencesFacade);
        this.mapView.getModel().mapViewPosition.setMapLimit(getBoundingBox());
		this.mapView.setClickable(true);
		this.mapView.getMapScaleBar().setVisible(true);
		this.mapView.setBuiltInZoomControls(hasZoomControls());
		this.mapView.getMapZoomControls().setAutoHide(isZoomControlsAutoHide());
		this.mapView.getMapZoomControls().setZoomLevelMin(getZoomLevelMin());
		this.mapView.getMapZoomControls().setZoomLevelMax(getZoomLevelMax());
	}

	protected boolean hasZoomControls() {
		return true;
	}

	protected boolean isZoomControlsAutoHide() {
		return true;
	}

	protected void createSharedPreferences() {
		// The preferences file is named after getPersistableId, matching the tile cache, so each
		// subclass keeps its own saved position.
		this.preferencesFacade = new AndroidPreferences(this.getActivity().getSharedPreferences(getPersistableId(), Context.MODE_PRIVATE));
	}
	
	protected MapPosition getDefaultInitialPosition() {
		return new MapPosition(new LatLong(0, 0), getZoomLevelDefault());
	}

	/**
	 * Opens the map file from external storage. If the file declares a start position, that
	 * position is used with the file's start zoom, or zoom 12 when none is declared. Otherwise it
	 * falls back to (0,0) at the default zoom.
	 */
	protected MapPosition getInitialPosition() {
        MapDataStore mapFile = getMapFile();
        if (mapFile.startPosition() != null) {
            Byte zoomLevel = mapFile.startZoomLevel();
            if (zoomLevel == null) {
                zoomLevel = (byte) 12;
            }

            return new MapPosition(mapFile.startPosition(), zoomLevel);
        }

		return getDefaultInitialPosition();
	}

    protected float getScreenRatio() {
        return 1.0f;
    }

    protected MapView getMapView(View root) {
		return (MapView) root.findViewById(getMapViewId());
	}

    protected byte getZoomLevelDefault() {
        return 12;
    }

    protected File getMapFileDirectory() {
		return Environment.getExternalStorageDirectory();
	}

    protected MapDataStore getMapFile() {
        return new MapFile(new File(getMapFileDirectory(), getMapFileName()));
    }

	protected String getPersistableId() {
		return this.getClass().getSimpleName();
	}
	
	/**
	 * Runs after createLayers has already centered the map, so the initial position replaces the
	 * center only if it is still exactly (0,0). The zoom limits are applied to the position model
	 * in every case.
	 */
	protected IMapViewPosition initializePosition(IMapViewPosition mapViewPosition) {
		LatLong center = mapViewPosition.getCenter();

		if (center.equals(new LatLong(0, 0))) {
			mapViewPosition.setMapPosition(getInitialPosition());
		}

		mapViewPosition.setZoomLevelMax(getZoomLevelMax());
		mapViewPosition.setZoomLevelMin(getZoomLevelMin());
		return mapViewPosition;
	}
	
	/**
	 * Layers must come before controls so initializePosition sees the center that createLayers
	 * set.
	 */
	protected void checkPermissionsAndCreateLayersAndControls() {
		createLayers();
		createControls();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment returns the view and the framework attaches
		// it.
		View root = inflater.inflate(getLayoutId(), container, false);

		// Must come before any Mapsforge graphics work, including the bitmap conversion in
		// createTappableMarker called from createLayers.
		AndroidGraphicFactory.createInstance(this.getActivity().getApplication());
		this.createSharedPreferences();

		this.createMapViews(root);
		this.createTileCaches();
		this.checkPermissionsAndCreateLayersAndControls();
		addButtonHandles(root);
		return root;
	}
	
	@Override
	public void onResume() {
		super.onResume();

        // Online mode has a download layer whose worker threads follow the fragment's resume and
        // pause. In offline mode downloadLayer is never created.
        if (!isOfflineMode()) {
            this.downloadLayer.onResume();
        }
	}
	
	@Override
	public void onPause() {
		// save the map view position and tear down
        if (isOfflineMode()) {
            // Only offline mode writes the current map position to the preferences, where
            // createMapViews reads it back through init.
            this.mapView.getModel().save(this.preferencesFacade);
            this.preferencesFacade.save();
        }
        else {
            this.downloadLayer.onPause();
        }
        super.onPause();
	}
	
	@Override
	public void onDestroy() {
		// Releases the map view's layers and resources before the cache list is emptied, and runs
		// before the superclass teardown.
		this.mapView.destroyAll();
		AndroidGraphicFactory.clearResourceMemoryCache();
		this.tileCaches.clear();
		super.onDestroy();
	}
	
	/**
	 * Purges every cache and then empties the list. createLayers would fail on get(0) until
	 * createTileCaches adds a cache again.
	 */
	protected void purgeTileCaches() {
		for (TileCache tileCache : this.tileCaches) {
			tileCache.purge();
		}
		this.tileCaches.clear();
	}
	
	protected void redrawLayers() {
		this.mapView.getLayerManager().redrawLayers();
	}

    protected int getLayoutId() {
        return R.layout.fragment_maps_forge;
    }

    protected int getMapViewId() {
        return R.id.mapView;
    }

    protected String getMapFileName() {
        return "brazil.map";
    }

    protected HillsRenderConfig getHillsRenderConfig() {
        return null;
    }

    protected float getMaxTextWidthFactor() {
        return 0.7f;
    }

    /**
     * Adds one marker per active event that has a location, skipping events without one. Earlier
     * markers are not removed here, so each call adds a fresh set. Marker text is the event id,
     * then type/subtype.
     */
    public void updateEvents() {
        List<AgencyEvent> activeEvents = EventsManager.getActiveEvents();
        if (activeEvents == null)
            return;

        for (int i = 0; i < activeEvents.size(); i++) {
            AgencyEvent event = activeEvents.get(i);
            Location coord = event.getLocation();
            if (coord == null)
                continue;

            LatLong pos = new LatLong(coord.getLatitude(), coord.getLongitude());
            StringBuilder str = new StringBuilder();
            str.append(event.getEventId()).append('\n');
            str.append(event.getType()).append('/').append(event.getSubType()).append('\n');
            Marker marker;
            // Example: priority Low with show-map priority High draws the high icon once, then the
            // show-map priority is reset to Low, so the next call draws the low icon.
            if (event.getPriority() == EventPriority.High || event.getShowMapPriority() == EventPriority.High) {
                marker = createTappableMarker(getActivity(), R.drawable.map_marker_event_high, pos, str.toString(), 128, 128);
                event.setShowMapPriority(event.getPriority());
            }
            else if (event.getPriority() == EventPriority.Medium) {
                marker = createTappableMarker(getActivity(), R.drawable.map_marker_event_medium, pos, str.toString(), 128, 128);
            }
            else if (event.getPriority() == EventPriority.Low) {
                marker = createTappableMarker(getActivity(), R.drawable.map_marker_event_low, pos, str.toString(), 128, 128);
            }
            else {
                marker = createTappableMarker(getActivity(), R.drawable.map_marker_event, pos, str.toString(), 128, 128);
            }

            this.mapView.getLayerManager().getLayers().add(marker);
        }
    }

    public void updateActiveUnits() {
        // The request is sent asynchronously. Markers are added only from the handler after a
        // successful response.
        GetActiveUnitsRequest request = new GetActiveUnitsRequest();
        request.setHandler(new IRequestHandler() {
            @Override
            public void onSuccess() {
                List<Unit> activeUnits = ActiveUnitsManager.getActiveUnits();
                // Unit markers are shown only to supervisors, and only while the map is still on
                // screen; a failed request leaves the map unchanged.
                if (activeUnits == null || !UnitsManager.getSupervisor() || getActivity() == null)
                    return;

                for (int i = 0; i < activeUnits.size(); i++) {
                    Unit unit  = activeUnits.get(i);
                    Location coord = unit.getLocation();
                    if (coord == null)
                        continue;

                    double latitude = coord.getLatitude();
                    double longitude = coord.getLongitude();

                    LatLong pos = new LatLong(latitude, longitude);
                    StringBuilder str = new StringBuilder();
                    str.append(unit.getUnitId()).append('\n');
                    // The second line of the marker text is the unit status's localized
                    // description.
                    str.append(SMobileApplication.getStringResource(unit.getStatus().getDescriptionResourceId())).append('\n');
                    Marker marker = createTappableMarker(getActivity(), R.drawable.map_marker_unit, pos, str.toString(), 128, 96);
                    mapView.getLayerManager().getLayers().add(marker);
                }
            }

            @Override
            public void onError() {
            }
        });

        NetworkManager.sendRequest(request);
    }

    public void setFocusPoint(Location point) {
        // A negative zoom keeps the current zoom.
        setFocusPoint(point, -1);
    }

    /**
     * The point is stored before the null checks, so a call made before the map view exists still
     * takes effect when createLayers runs. Example: zoom -1 recenters only, while zoom 15 also
     * sets zoom level 15.
     */
    public void setFocusPoint(Location point, int zoom) {
        this.focusPoint = point;
        if (this.mapView == null || this.focusPoint == null)
            return;

        LatLong gpspos = new LatLong(point.getLatitude(), point.getLongitude());
        mapView.setCenter(gpspos);

        if (zoom >= 0)
            mapView.setZoomLevel((byte) zoom);
    }

    /**
     * Both a missing dispatched event and a dispatched event without a location remove the current
     * event marker and leave none.
     */
    public void updateCurrentEvent(boolean center) {
        AgencyEvent event = EventsManager.getDispatchedEvent();
        if (event == null) {
            if (currentEventMarker != null) {
                mapView.getLayerManager().getLayers().remove(currentEventMarker);
                currentEventMarker = null;
            }
            return;
        }

        Location coord = event.getLocation();
        if (coord == null) {
            if (currentEventMarker != null) {
                mapView.getLayerManager().getLayers().remove(currentEventMarker);
                currentEventMarker = null;
            }
            return;
        }

        double longitude = coord.getLongitude();
        double latitude = coord.getLatitude();
        LatLong pos = new LatLong(latitude, longitude);

        // The marker is built anew on each call, so it shows the current event at its location.
        if (currentEventMarker != null) {
            mapView.getLayerManager().getLayers().remove(currentEventMarker);
            currentEventMarker = null;
        }
        // After the removal above this always holds. The switch has only a default branch, so
        // every priority gets the high-priority icon.
        if (currentEventMarker == null) {
            Marker marker;
            switch (event.getPriority()) {
            default:
                StringBuilder str = new StringBuilder();
                str.append(event.getEventId()).append('\n');
                str.append(event.getType()).append('/').append(event.getSubType()).append('\n');
                marker = createTappableMarker(getActivity(), R.drawable.map_marker_event_high, pos, str.toString(), 128, 128);

                currentEventMarker = marker;
                mapView.getLayerManager().getLayers().add(currentEventMarker);
                break;
            }
        }

        // currentEventMarker is set at this point, since the early returns above covered every
        // case where no marker is built.
        if (center) {
            mapView.setCenter(currentEventMarker.getLatLong());
        }
    }

    /**
     * With no known location nothing changes, and any existing position marker stays where it was.
     */
    public void updateCurrentLocation(boolean center) {
        Location coord = TrackerManager.getCurrentLocation();
        if (coord == null)
            return;

        double longitude = coord.getLongitude();
        double latitude = coord.getLatitude();
        LatLong pos = new LatLong(latitude, longitude);

        Marker marker;
        String str = "Você está aqui!\n";
        // The new marker is built before the old one is removed, then replaces it as
        // currentPositionMarker.
        marker = createTappableMarker(getActivity(), R.drawable.map_marker_unit, pos, str, 160, 128);
        if (currentPositionMarker != null) {
            mapView.getLayerManager().getLayers().remove(currentPositionMarker);
        }

        
        currentPositionMarker = marker;
        mapView.getLayerManager().getLayers().add(currentPositionMarker);
        
        if (center) {
            mapView.setCenter(currentPositionMarker.getLatLong());
        }
    }

    /**
     * Each button acts only when its data exists; otherwise it shows an alert explaining that
     * there is no location or no dispatched event to show.
     */
    private void addButtonHandles(View root) {
        View.OnClickListener onClick = new View.OnClickListener() {
            public void onClick(View view) {
                if (TrackerManager.getCurrentLocation() == null) {
                    NavigationHelper.showAlertDialog(R.string.alert_mapviewfindlocation_title, R.string.alert_mapviewfindlocation_message, null);
                } else {
                    updateCurrentLocation(true);
                }
            }
        };
        ImageButton button = (ImageButton)root.findViewById(R.id.mapview_mylocaion);
        button.setOnClickListener(onClick);

        onClick = new View.OnClickListener() {
            public void onClick(View view) {
                if (EventsManager.getDispatchedEvent() == null) {
                    NavigationHelper.showAlertDialog(R.string.alert_mapviewfindevent_title, R.string.alert_mapviewfindevent_message, null);
                } else {
                    updateCurrentEvent(true);
                }
            }
        };
        button = (ImageButton)root.findViewById(R.id.mapview_eventplace);
        button.setOnClickListener(onClick);
    }

    /**
     * Converts the drawable into a Mapsforge bitmap and counts an extra reference so the bitmap
     * stays alive while the marker uses it. The vertical offset of minus half the icon height puts
     * the icon's bottom edge on the point: a 64-pixel icon is shifted up 32 pixels.
     */
    static Marker createTappableMarker(final Context context, int resId, LatLong point, final String text, int height, int width) {
        Drawable drawable = context.getResources().getDrawable(resId);
        Bitmap iconBitmap = AndroidGraphicFactory.convertToBitmap(drawable);
        iconBitmap.incrementRefCount();

        return new Marker(point, iconBitmap, 0, -iconBitmap.getHeight() / 2) {
            @Override
            public boolean onTap(LatLong geoPoint, Point viewPosition, Point tapPoint) {
                // Only a tap inside the icon's bounds shows the marker text plus the tapped
                // coordinates. Returning true consumes the tap, and false lets other layers handle
                // it.
                if (contains(viewPosition, tapPoint)) {
                    Toast.makeText(context, text + geoPoint.toString(), Toast.LENGTH_SHORT).show();
                    return true;
                }
 
                return false;
            }
        };
    }
}

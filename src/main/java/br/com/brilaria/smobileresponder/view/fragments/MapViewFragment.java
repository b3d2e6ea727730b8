package br.com.brilaria.smobileresponder.view.fragments;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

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

import com.renvinor.MapView;
import com.renvinor.components.Bounds;
import com.renvinor.components.Components;
import com.renvinor.components.MapPos;
import com.renvinor.components.Range;
import com.renvinor.datasources.raster.MBTilesRasterDataSource;
import com.renvinor.geometry.Marker;
import com.renvinor.projections.EPSG3857;
import com.renvinor.rasterdatasources.AbstractRasterDataSource;
import com.renvinor.rasterdatasources.HTTPRasterDataSource;
import com.renvinor.rasterlayers.RasterLayer;
import com.renvinor.style.MarkerStyle;
import com.renvinor.ui.DefaultLabel;
import com.renvinor.utils.UnscaledBitmapLoader;
import com.renvinor.vectorlayers.MarkerLayer;

import java.io.IOException;
import java.util.List;

/**
 * Mapa com os eventos, as unidades ativas e a posição atual da unidade.
 */

public class MapViewFragment extends Fragment {

    /**
     * Holds the event, active-unit and own-position layers. Markers are created and drawn only
     * after onCreateView, so the update methods must not run before the view exists.
     */
    private MapView mapView;
    private MarkerLayer currentPositionLayer;
    private MarkerLayer eventsLayer;
    private MarkerLayer activeUnitsLayer;
    private Marker currentPositionMarker;
    private Marker currentEventMarker;
    private Location focusPoint = null;
    /**
     * A value of 0 or null means no zoom was requested, and onCreateView then starts at the
     * minimum zoom.
     */
    private Float providedZoom = 0.0f;

    /**
     * Construtor.
     */
    public MapViewFragment() {

        // Until setFocusPoint is called, the first onCreateView centres the map on the configured
        // start location.
        focusPoint = ApplicationManager.getMobileConfiguration().getStartMapLocation();
    }

    /**
     * Retorna o zoom fornecido na chamada para focar em determinado ponto.
     *
     * @return Zoom fornecido pela chamada.
     */

    public Float getProvidedZoom() {

        return providedZoom;
    }

    /**
     * Define o zoom para ser usado em uma eventual chamada ao método responsável por focar o mapa em determinada posição.
     *
     * @param providedZoom Zoom a ser aplicado.
     */

    public void setProvidedZoom(Float providedZoom) {

        this.providedZoom = providedZoom;
    }

    /**
     * Atualiza a posição dos eventos no mapa.
     */
    public void updateEvents() {

        // A null list leaves the markers from the previous update on the map. A non-null list
        // clears the layer and rebuilds every marker.
        List<AgencyEvent> events = EventsManager.getActiveEvents();

        if (events != null) {

            eventsLayer.clear();

            AgencyEvent event;
            MapPos position;

            for (int i = 0; i < events.size(); i++) {

                event = events.get(i);

                Location location = event.getLocation();

                // Events without a location are skipped and get no marker.
                if (location != null) {

                    double lat = location.getLatitude();
                    double lon = location.getLongitude();

                    String eventId = event.getEventId();
                    String eventType = event.getType();

                    Bitmap pointMarker;

                    // An event drawn as High has its show-map priority reset to its current
                    // priority. So if it drops from High, the high marker stays for this pass and
                    // the next pass uses the new priority.
                    if (event.getPriority() == EventPriority.High || event.getShowMapPriority() == EventPriority.High) {

                        pointMarker = UnscaledBitmapLoader.decodeResource(getResources(), R.drawable.map_marker_event_high);
                        event.setShowMapPriority(event.getPriority());

                    } else {

                        if (event.getPriority() == EventPriority.Medium) {

                            pointMarker = UnscaledBitmapLoader.decodeResource(getResources(), R.drawable.map_marker_event_medium);

                        } else {

                            if (event.getPriority() == EventPriority.Low) {

                                pointMarker = UnscaledBitmapLoader.decodeResource(getResources(), R.drawable.map_marker_event_low);

                            } else {

                                pointMarker = UnscaledBitmapLoader.decodeResource(getResources(), R.drawable.map_marker_event);
                            }
                        }
                    }

                    MarkerStyle.Builder styleBuilder = MarkerStyle.builder();

                    styleBuilder.setBitmap(pointMarker);
                    // Events use size 0.5, active units 1.6 and the own position 1. Keep these in
                    // step with the drawable sizes.
                    styleBuilder.setSize(0.5f);
                    styleBuilder.setColor(Color.WHITE);
                    MarkerStyle markerStyle = styleBuilder.build();

                    DefaultLabel label = new DefaultLabel(eventId, eventType);

                    // fromWgs84 takes longitude first, then latitude.
                    position = mapView.getLayers().getBaseProjection().fromWgs84(lon, lat);

                    Marker marker = new Marker(position, label, markerStyle, eventsLayer);
                    eventsLayer.add(marker);
                }
            }
        }
    }

    /**
     * Atualiza a posição das unidades ativas no mapa.
     */
    public void updateActiveUnits() {

        // The request is asynchronous. Markers change only when onSuccess runs, not when this
        // method returns.
        GetActiveUnitsRequest request = new GetActiveUnitsRequest();

        request.setHandler(new IRequestHandler() {
            @Override
            public void onSuccess() {

                List<Unit> units = ActiveUnitsManager.getActiveUnits();

                // A map left before the reply is no longer attached and draws nothing.
                if (units != null && getActivity() != null) {

                    // Only supervisors see other units. For anyone else the layer is neither
                    // cleared nor filled.
                    if (UnitsManager.getSupervisor()) {

                        activeUnitsLayer.clear();

                        Unit unit;
                        MapPos position;

                        for (int i = 0; i < units.size(); i++) {

                            unit = units.get(i);

                            Location location = unit.getLocation();

                            if (location != null) {

                                double lat = location.getLatitude();
                                double lon = location.getLongitude();

                                String unitId = unit.getUnitId();
                                // Each unit needs a non-null status to build its label.
                                String unitStatus = SMobileApplication.getStringResource(unit.getStatus().getDescriptionResourceId());

                                Bitmap pointMarker = UnscaledBitmapLoader.decodeResource(getResources(), R.drawable.map_marker_unit);

                                MarkerStyle.Builder styleBuilder = MarkerStyle.builder();

                                styleBuilder.setBitmap(pointMarker);
                                styleBuilder.setSize(1.6f);
                                styleBuilder.setColor(Color.WHITE);

                                MarkerStyle markerStyle = styleBuilder.build();

                                DefaultLabel label = new DefaultLabel(unitId, unitStatus);

                                position = mapView.getLayers().getBaseProjection().fromWgs84(lon, lat);

                                Marker marker = new Marker(position, label, markerStyle, activeUnitsLayer);
                                activeUnitsLayer.add(marker);
                            }
                        }
                    }
                }
            }

            // A failed request keeps the markers from the last successful update.
            @Override
            public void onError() {
                // Fail silently
            }
        });

        NetworkManager.sendRequest(request);
    }

    /**
     * Realiza o foco no mapa na posição informada.
     *
     * @param location Localização na qual o mapa deve focar.
     */

    public void setFocusPoint(Location location) {

        // Passing null as the zoom also clears any zoom stored through setProvidedZoom.
        setFocusPoint(location, null);
    }

    /**
     * Realiza o foco no mapa na posição informada.
     *
     * @param location Localização na qual o mapa deve focar.
     * @param zoom     Zoom a ser aplicado caso seja informado.
     */

    public void setFocusPoint(Location location, Float zoom) {


        // The point and zoom are stored even before the map view exists, so onCreateView can apply
        // them later.
        focusPoint = location;
        providedZoom = zoom;

        // A null location is stored, but the map stays where it is.
        if (mapView != null && focusPoint != null) {

            MapPos focusPointPosition = mapView.getLayers().getBaseProjection().fromWgs84(location.getLongitude(), location.getLatitude());

            mapView.setFocusPoint(focusPointPosition);

            // Ajusta o zoom apenas se fornecido pela chamada
            if (zoom != null && zoom >= 0.0f) {

                mapView.setZoom(zoom);
            }
        }
    }

    /**
     * Adiciona o local do evento no mapa.
     *
     * @param focusOnLocation Define se a visão do mapa deve ser direcionada para o evento.
     */

    public void updateCurrentEvent(boolean focusOnLocation) {

        AgencyEvent event = EventsManager.getDispatchedEvent();

        if (event == null) {
            // Remove o local do evento caso o mesmo tenha sido removido
            if (currentEventMarker != null) {

                // The dispatched-event marker shares the current-position layer. Removing it
                // leaves the own-position marker in place.
                currentPositionLayer.remove(currentEventMarker);
                currentEventMarker = null;
            }

            return;
        }

        Location location = event.getLocation();

        if (location == null) {
            // Remove o local do evento caso o mesmo tenha sido removido
            if (currentEventMarker != null) {

                currentPositionLayer.remove(currentEventMarker);
                currentEventMarker = null;
            }

            return;
        }

        final double longitude = location.getLongitude();
        final double latitude = location.getLatitude();

        MapPos position = mapView.getLayers().getBaseProjection().fromWgs84(longitude, latitude);

        // The marker is built anew on each call, so its icon and label show the priority, id and
        // type of the current event.
        if (currentEventMarker != null) {

            currentPositionLayer.remove(currentEventMarker);
            currentEventMarker = null;
        }

        if (currentEventMarker == null) {

            int drawable;

            // A null priority would throw here. Unknown priorities fall back to the plain event
            // marker.
            switch (event.getPriority()) {

                case High:

                    drawable = R.drawable.map_marker_event_high;
                    break;

                case Low:

                    drawable = R.drawable.map_marker_event_low;
                    break;

                case Medium:

                    drawable = R.drawable.map_marker_event_medium;
                    break;

                default:

                    drawable = R.drawable.map_marker_event;
                    break;
            }

            Bitmap pointMarker = UnscaledBitmapLoader.decodeResource(getResources(), drawable);

            MarkerStyle.Builder styleBuilder = MarkerStyle.builder();

            styleBuilder.setBitmap(pointMarker);
            styleBuilder.setSize(0.5f);
            styleBuilder.setColor(Color.WHITE);

            MarkerStyle markerStyle = styleBuilder.build();

            DefaultLabel label = new DefaultLabel(event.getEventId(), event.getType());

            currentEventMarker = new Marker(position, label, markerStyle, currentPositionLayer);

            currentPositionLayer.add(currentEventMarker);
        }

        currentEventMarker.setMapPos(position);

        if (focusOnLocation) {

            setFocusPoint(location);
        }
    }

    /**
     * Atualiza a posição na qual a unidade está.
     *
     * @param focusOnLocation Define se deve focar a localização atual.
     */

    public void updateCurrentLocation(boolean focusOnLocation) {

        Location currentLocation = TrackerManager.getCurrentLocation();

        // Without a fix, the marker stays at its last position.
        if (currentLocation == null) {

            return;
        }

        final double longitude = currentLocation.getLongitude();
        final double latitude = currentLocation.getLatitude();

        MapPos position = mapView.getLayers().getBaseProjection().fromWgs84(longitude, latitude);

        if (currentPositionMarker == null) {

            // This runs only when the own-position marker is first created. The dispatched-event
            // marker shares the layer and is put back.
            currentPositionLayer.clear();

            if (currentEventMarker != null) {

                currentPositionLayer.add(currentEventMarker);
            }

            Bitmap pointMarker = UnscaledBitmapLoader.decodeResource(getResources(), R.drawable.map_marker_unit);

            MarkerStyle.Builder styleBuilder = MarkerStyle.builder();

            styleBuilder.setBitmap(pointMarker);
            styleBuilder.setSize(1);
            styleBuilder.setColor(Color.WHITE);

            MarkerStyle markerStyle = styleBuilder.build();

            DefaultLabel label = new DefaultLabel("Você está aqui!");

            currentPositionMarker = new Marker(position, label, markerStyle, currentPositionLayer);

            currentPositionLayer.add(currentPositionMarker);
        }

        currentPositionMarker.setMapPos(position);

        if (focusOnLocation) {

            setFocusPoint(currentLocation);
        }
    }

    /**
     * Adiciona eventos aos botões inclusos ao mapa.
     *
     * @param rootView View principal do fragmento.
     */

    private void addButtonHandles(View rootView) {

        View.OnClickListener onClickListenerMyLocation = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The button shows an alert instead of focusing when no fix is available yet.
                if (TrackerManager.getCurrentLocation() == null) {

                    NavigationHelper.showAlertDialog(R.string.alert_mapviewfindlocation_title, R.string.alert_mapviewfindlocation_message, null);

                } else {

                    updateCurrentLocation(true);
                }
            }
        };

        ImageButton myLocationButton = (ImageButton) rootView.findViewById(R.id.mapview_mylocaion);

        myLocationButton.setOnClickListener(onClickListenerMyLocation);

        View.OnClickListener onClickListenerEventPlace = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The button shows an alert instead of focusing when no event is dispatched.
                if (EventsManager.getDispatchedEvent() == null) {

                    NavigationHelper.showAlertDialog(R.string.alert_mapviewfindevent_title, R.string.alert_mapviewfindevent_message, null);

                } else {

                    updateCurrentEvent(true);
                }
            }
        };

        ImageButton eventPlaceButton = (ImageButton) rootView.findViewById(R.id.mapview_eventplace);

        eventPlaceButton.setOnClickListener(onClickListenerEventPlace);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The license is registered here because onCreate runs before onCreateView creates and
        // configures the MapView.
        super.onCreate(savedInstanceState);

        // Registra a licença da ferramenta de mapa com a chave obtida da configuração.
        MapView.registerLicense(ApplicationManager.getMobileConfiguration().getNutitekAPIKey(), getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_mapview, container, false);

        mapView = (MapView) rootView.findViewById(R.id.mapView);
        // Components must be set before the layers, constraints or zoom are configured below.
        mapView.setComponents(new Components());

        // Obtém parâmetros para configuração do mapa da base de armazenamento interna/externa ou de serviço de terceiro.
        String urlPattern = ApplicationManager.getMobileConfiguration().getMapTilesUrl();
        // The same min and max bound both the tile source and the zoom range set further down.
        int maxZoom = ApplicationManager.getMobileConfiguration().getMaxZoom();
        int minZoom = ApplicationManager.getMobileConfiguration().getMinZoom();

        AbstractRasterDataSource baseMapDataSource = null;

        // With stored tiles, the URL setting is passed to the MBTiles source instead of an HTTP
        // pattern.
        if (ApplicationManager.getMobileConfiguration().getUseStoredTiles()) {

            try {

                // Configura a origem dos dados do mapa a partir da base de armazenamento interna/externa.
                // Usa a projeção EPSG3857.
                baseMapDataSource = new MBTilesRasterDataSource(new EPSG3857(), minZoom, maxZoom, urlPattern, false, getActivity());

            } catch (IOException e) {

                // If the tile file can't be opened, the data source stays null. The map then has
                // no base layer but still gets the marker layers.
                e.printStackTrace();
            }

        } else {

            // Configura a origem dos dados do mapa a partir de um servidor HTTP de tiles.
            // Usa a projeção EPSG3857.
            baseMapDataSource = new HTTPRasterDataSource(new EPSG3857(), minZoom, maxZoom, urlPattern);
        }

        if (baseMapDataSource != null) {

            // Configura a camada base apenas se a configuração dos dados foi obtida
            RasterLayer baseLayer = new RasterLayer(baseMapDataSource, 0);
            mapView.getLayers().setBaseLayer(baseLayer);
        }

        // Desabilita rotação do mapa.
        mapView.getConstraints().setRotatable(false);

        // Obtém as coordenadas com limite de exibição do mapa.
        MapBounds bounds = ApplicationManager.getMobileConfiguration().getBoundsConstraint();

        if (bounds != null) {

            // The bounds use the top-left and bottom-right corners, converted from
            // longitude/latitude to the base projection.
            MapPos min = mapView.getLayers().getBaseProjection().fromWgs84(bounds.getLeft(), bounds.getTop());
            MapPos max = mapView.getLayers().getBaseProjection().fromWgs84(bounds.getRight(), bounds.getBottom());

            // Limita o mapa aos limites de coordenadas geográficas informadas
            mapView.getConstraints().setMapBounds(new Bounds(min.x, min.y, max.x, max.y));
        }

        mapView.getConstraints().setZoomRange(new Range(minZoom, maxZoom));

        // The layers are added in this fixed order. The current-position layer holds both the own
        // position and the dispatched-event marker.
        eventsLayer = new MarkerLayer(mapView.getLayers().getBaseProjection());
        mapView.getLayers().addLayer(eventsLayer);

        activeUnitsLayer = new MarkerLayer(mapView.getLayers().getBaseProjection());
        mapView.getLayers().addLayer(activeUnitsLayer);

        currentPositionLayer = new MarkerLayer(mapView.getLayers().getBaseProjection());
        mapView.getLayers().addLayer(currentPositionLayer);

        // Markers of an earlier view belong to its discarded layer, so they are built again.
        currentPositionMarker = null;
        currentEventMarker = null;

        // Define a rotação inicial do mapa em 0 graus.
        mapView.setMapRotation(0.0f);

        // Ajusta o zoom apenas se fornecido pela chamada
        if (providedZoom != null && providedZoom > 0.0f) {

            // Zoom máximo
            if (providedZoom > maxZoom) {

                // Values above the limit are clamped. For example, with maxZoom 18 a requested 20
                // becomes 18.0.
                providedZoom = 1.0f * maxZoom;
            }

            mapView.setZoom(providedZoom);

        } else {

            // Define que o zoom inicial possa ser o mínimo
            mapView.setZoom(minZoom);
        }

        // Realiza o foco inicial no mapa.
        setFocusPoint(focusPoint);

        // Atualiza unidades ativas e eventos no mapa.
        updateActiveUnits();
        // Events are drawn right away, while active units arrive later through the request
        // callback.
        updateEvents();

        // Adiciona local em que se encontra a unidade no mapa.
        updateCurrentLocation(false);

        // Adiciona tratamento aos botões de localização atual e local do evento.
        addButtonHandles(rootView);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Inicia atualização de posições do mapa.
        mapView.startMapping();
    }

    @Override
    public void onPause() {

        // Para atualização de posições do mapa.
        mapView.stopMapping();

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Inicia atualização de posições do mapa.
        mapView.startMapping();
    }

    @Override
    public void onStop() {

        // Para atualização de posições do mapa.
        mapView.stopMapping();

        super.onStop();
    }
}

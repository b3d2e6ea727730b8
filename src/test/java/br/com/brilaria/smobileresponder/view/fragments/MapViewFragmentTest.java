/*
 * Drives the com.renvinor map fragment end to end: each test sets tile, event and dispatch state
 * on the server, logs on as a unit, opens the map through NavigationHelper and then reads back
 * what the map's layers hold. Tile checks wait until the base layer lists a tile as visible and
 * its bytes sit in the compressed memory cache. Marker checks call surface first, then compare
 * sorted strings built by mark from each icon's centre colour and the rounded internal position,
 * so the order of markers never matters. Vector layer 0 holds events, layer 1 logged-on units, and
 * layer 2 the own position plus any focused event.
 */
package br.com.brilaria.smobileresponder.view.fragments;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;

import br.com.brilaria.smobileresponder.NavigationHelper;
import br.com.brilaria.smobileresponder.R;
import br.com.brilaria.smobileresponder.WithStandIn;
import br.com.brilaria.smobileresponder.host.Host;
import br.com.brilaria.smobileresponder.view.FragmentTag;

import com.renvinor.MapView;
import com.renvinor.components.Bounds;
import com.renvinor.components.Components;
import com.renvinor.components.MapPos;
import com.renvinor.datasources.raster.MBTilesRasterDataSource;
import com.renvinor.geometry.Marker;
import com.renvinor.layers.Layers;
import com.renvinor.projections.Projection;
import com.renvinor.rasterdatasources.HTTPRasterDataSource;
import com.renvinor.rasterlayers.RasterLayer;
import com.renvinor.vectorlayers.VectorLayer;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The com.renvinor map, opened through NavigationHelper.showFragment(FragmentTag.MapView, ...). No GL runs here:
 * the tests read what the layers hold, culled by the renderer's own threads once the view has a surface size.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapViewFragmentTest extends WithStandIn {
    @Test
    public void overHttpTilesItShowsEventsByPriorityUnitsTheDispatchAndThePosition() throws Exception {
        // Every tile request is answered with this same image, so any tile the map shows can be
        // matched byte for byte against it.
        byte[] png = png();
        List<String> asked = Collections.synchronizedList(new ArrayList<>());
        // Port 0 lets the system choose a free port, which the TilesUrl template below reads back.
        HttpServer tiles = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tiles.createContext("/", exchange -> {
            // The handler runs on the HTTP server's own thread, so requested paths go into a
            // synchronized list that the test thread reads later.
            asked.add(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        tiles.start();
        try {
            // With UseStoredTiles off, the base layer must come from TilesUrl over HTTP. MaxZoom
            // becomes the top of the zoom range asserted below.
            server.getState().configure("UseStoredTiles", false);
            server.getState().configure("MaxZoom", 18);
            server.getState().configure("TilesUrl", "http://127.0.0.1:" + tiles.getAddress().getPort() + "/{zoom}/{x}/{y}.png");
            // Event 1003 gets priority 3 and event 1004 gets a location, so the event layer ends
            // up with markers of several priorities plus one with the plain event icon at -8.07,
            // -34.89.
            server.changeEvent("1003", new JSONObject().put("Priority", 3));
            server.changeEvent("1004", new JSONObject().put("Location", new JSONObject().put("Latitude", "-8.07").put("Longitude", "-34.89")));
            // Holding a dispatch is what lets the event button focus the map instead of raising an
            // alert.
            server.dispatch("SUP-01", "1002");
            Activity main = logOn("joao.silva", "1234", "SUP-01");

            MapViewFragment map = (MapViewFragment) NavigationHelper.showFragment(FragmentTag.MapView, R.id.container_details);
            Host.settle();
            Layers layers = ((MapView) map.getView().findViewById(R.id.mapView)).getLayers();
            Components components = layers.getBaseLayer().getComponents();
            assertTrue(layers.getBaseLayer().getDataSource() instanceof HTTPRasterDataSource);
            // Tile 412, 534 at zoom 10 lies in the opening view. The wait passes only once that
            // tile is both visible and cached with exactly the served bytes.
            Host.await(() -> Arrays.equals(png, tile(layers.getBaseLayer(), components, 10, 412, 534)));
            assertTrue(asked.contains("/10/412/534.png"));
            // The map opens at zoom 10, which is also the bottom of the allowed range, and it may
            // not be rotated.
            assertEquals(10, components.mapRenderers.getMapRenderer().getZoom(), 0);
            assertEquals(10, components.constraints.getZoomRange().min, 0);
            assertEquals(18, components.constraints.getZoomRange().max, 0);
            assertFalse(components.constraints.isRotatable());
            Projection projection = layers.getBaseProjection();
            Bounds bounds = components.constraints.getMapBounds();
            // fromWgs84 takes longitude first: the left/top corner is longitude -35.05, latitude
            // -7.9, and the right/bottom corner is -34.8, -8.2.
            assertEquals(projection.fromWgs84(-35.05, -7.9), new MapPos(bounds.left, bounds.top));
            assertEquals(projection.fromWgs84(-34.8, -8.2), new MapPos(bounds.right, bounds.bottom));

            surface(components);
            List<Object> units = new ArrayList<>();
            // Only units whose server state has a LoggedUser are expected on the unit layer, each
            // at the location the server holds for it. The list is built as the drawable,
            // latitude, longitude triples that marks reads.
            for (String id : new String[] {"USA-01", "USB-02", "USB-03", "SUP-01"}) {
                JSONObject unit = server.getState().getUnit(id);
                if (unit.has("LoggedUser")) {
                    units.addAll(Arrays.asList(R.drawable.map_marker_unit, unit.getJSONObject("Location").getDouble("Latitude"), unit.getJSONObject("Location").getDouble("Longitude")));
                }
            }
            // Four events are expected, with the high, medium, low and plain icons. marks sorts
            // the list, so the order written here does not matter.
            assertShown(marks(projection, R.drawable.map_marker_event_high, -8.0502, -34.8942, R.drawable.map_marker_event_medium, -8.0472, -34.9120,
                    R.drawable.map_marker_event_low, -8.0590, -34.9010, R.drawable.map_marker_event, -8.07, -34.89), layers.getVectorLayers().get(0));
            assertShown(marks(projection, units.toArray()), layers.getVectorLayers().get(1));
            assertShown(marks(projection, R.drawable.map_marker_unit, -8.0476, -34.8770), layers.getVectorLayers().get(2));

            // The event button centres the renderer on the dispatched event and adds its
            // medium-priority marker to the position layer, beside the own position.
            Host.tap(main, R.id.mapview_eventplace);
            // focus yields a position with no colour prefix, so it is compared with mark of a null
            // icon.
            assertEquals(mark(null, projection.fromWgs84(-34.9120, -8.0472)), focus(components, projection));
            assertShown(marks(projection, R.drawable.map_marker_unit, -8.0476, -34.8770, R.drawable.map_marker_event_medium, -8.0472, -34.9120), layers.getVectorLayers().get(2));
            // The position button moves the focus back to the own position, and neither tap raises
            // an alert.
            Host.tap(main, R.id.mapview_mylocaion);
            assertEquals(mark(null, projection.fromWgs84(-34.8770, -8.0476)), focus(components, projection));
            assertNull(Host.alert());
        } finally {
            // A delay of 0 stops the tile server at once, whether the assertions passed or not.
            tiles.stop(0);
        }
    }

    @Test
    public void fromAnMBTilesFileWithTheZoomClampedAndNoUnitsForOthersThanSupervisors() throws Exception {
        byte[] png = png();
        // The tile is stored for zoom 11 in an app database named like the TilesUrl value set
        // below.
        writeMBTiles("recife.mbtiles", 11, 825, 1070, png);
        server.getState().configure("UseStoredTiles", true);
        server.getState().configure("MaxZoom", 11);
        server.getState().configure("TilesUrl", "recife.mbtiles");
        Activity main = logOn("maria.souza", "1234", "USB-02");

        MapViewFragment map = (MapViewFragment) NavigationHelper.showFragment(FragmentTag.MapView, R.id.container_details);
        Location unit = new Location(LocationManager.GPS_PROVIDER);
        unit.setLatitude(-8.119);
        unit.setLongitude(-34.901);
        // Asking for zoom 25 leaves the renderer at 11, the configured MaxZoom, so the requested
        // zoom is clamped.
        map.setFocusPoint(unit, 25f);
        Host.settle();
        Layers layers = ((MapView) map.getView().findViewById(R.id.mapView)).getLayers();
        Components components = layers.getBaseLayer().getComponents();
        assertTrue(layers.getBaseLayer().getDataSource() instanceof MBTilesRasterDataSource);
        assertEquals(11, components.mapRenderers.getMapRenderer().getZoom(), 0);
        Host.await(() -> Arrays.equals(png, tile(layers.getBaseLayer(), components, 11, 825, 1070)));

        surface(components);
        // An empty list is expected, not null. shown returns null until the layer has been culled,
        // so this waits for a cull that yields no unit markers for this user.
        assertShown(Collections.emptyList(), layers.getVectorLayers().get(1));
        // The own-position marker stays where logon put it, not at the point the focus was moved
        // to.
        assertShown(marks(layers.getBaseProjection(), R.drawable.map_marker_unit, -8.0476, -34.8770), layers.getVectorLayers().get(2));
        // With no dispatch set for USB-02, the event button raises the find-event alert, read back
        // as title and message joined by a colon.
        Host.tap(main, R.id.mapview_eventplace);
        assertEquals(main.getString(R.string.alert_mapviewfindevent_title) + ": " + main.getString(R.string.alert_mapviewfindevent_message), Host.alert());
    }

    @Test
    public void backOnTheMapTheOwnPositionIsShownAgain() {
        server.getState().configure("UseStoredTiles", false);
        Activity main = logOn("maria.souza", "1234", "USB-02");
        NavigationHelper.showFragment(FragmentTag.MapView, R.id.container_details);
        Host.settle();
        // FindEvent is shown over the map with the extra true argument. The back press after it
        // must bring the map back.
        NavigationHelper.showFragment(FragmentTag.FindEvent, R.id.container_details, true);
        Host.settle();
        main.onBackPressed();
        Host.settle();

        // The map view is looked up from the activity, so it is whichever map view is on screen
        // after the back press.
        Layers layers = ((MapView) main.findViewById(R.id.mapView)).getLayers();
        surface(layers.getBaseLayer().getComponents());
        assertShown(marks(layers.getBaseProjection(), R.drawable.map_marker_unit, -8.0476, -34.8770), layers.getVectorLayers().get(2));
    }

    static void writeMBTiles(String name, int zoom, int x, int y, byte[] png) {
        // The database is created in the app's database directory under the given name, which the
        // test also sets as TilesUrl.
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
        // IF NOT EXISTS lets a later call add a tile to a file that already has the table.
        db.execSQL("CREATE TABLE IF NOT EXISTS tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
        ContentValues tile = new ContentValues();
        tile.put("zoom_level", zoom);
        tile.put("tile_column", x);
        // MBTiles counts rows from the bottom, so the row is flipped: at zoom 11, y 1070 is stored
        // as 2047 - 1070 = 977.
        tile.put("tile_row", (1 << zoom) - 1 - y);
        tile.put("tile_data", png);
        db.insert("tiles", null, tile);
        db.close();
    }

    static byte[] png() {
        // A 256 by 256 bitmap filled with one colour, so every tile served or stored is the same
        // known image.
        Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff336699);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Gives the map a surface of a phone's size, as Android does once the view is laid out; GL calls do nothing. */
    static void surface(Components components) {
        // The proxy answers every GL10 method with null, so only the renderer's own handling of
        // the 480 by 800 size takes effect.
        components.mapRenderers.getMapRenderer().onSurfaceChanged((GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (gl, method, args) -> null), 480, 800);
    }

    /** The data cached for this tile while the renderer counts it visible, or null. */
    private static byte[] tile(RasterLayer layer, Components components, int zoom, int x, int y) {
        // getVisibleTiles is null until the renderer has culled. That case is read as an empty
        // list, the method returns null, and the caller keeps waiting.
        List<RasterLayer.TileDrawData> visible = layer.getVisibleTiles();
        for (RasterLayer.TileDrawData data : visible == null ? new ArrayList<RasterLayer.TileDrawData>() : visible) {
            if (data.mapTile.zoom == zoom && data.mapTile.x == x && data.mapTile.y == y) {
                // The cache is keyed by the full tile id, not by zoom, x and y. A visible tile
                // whose data is not cached yet also gives null.
                return components.compressedMemoryCache.get(data.fullTileId);
            }
        }
        return null;
    }

    private static String focus(Components components, Projection projection) {
        // The renderer's focus point is in render coordinates. unproject takes it to internal
        // coordinates and fromInternal to the base projection, the same space marks uses.
        MapPos at = projection.fromInternal(components.mapRenderers.getRenderProjection().unproject(components.mapRenderers.getMapRenderer().getFocusPoint()));
        return mark(null, at);
    }

    static List<String> marks(Projection projection, Object... drawableLatLon) {
        List<String> marks = new ArrayList<>();
        // Arguments come in triples of drawable id, latitude, longitude. A length not divisible by
        // 3 ends in an index error, and the casts demand an Integer followed by two Doubles.
        for (int i = 0; i < drawableLatLon.length; i += 3) {
            Bitmap icon = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), (Integer) drawableLatLon[i]);
            // Longitude (i + 2) is passed before latitude (i + 1), the order fromWgs84 takes.
            marks.add(mark(icon, projection.fromWgs84((Double) drawableLatLon[i + 2], (Double) drawableLatLon[i + 1])));
        }
        // Sorted just as shown sorts its list, so the two compare equal whenever they hold the
        // same marks, duplicates included.
        Collections.sort(marks);
        return marks;
    }

    /** Waits for the layer's culled markers to be the expected ones: icon colour and position. */
    static void assertShown(List<String> expected, VectorLayer<?> layer) {
        try {
            // If the wait ends in an AssertionError, the equality is asserted once more, so the
            // failure prints both lists.
            Host.await(() -> expected.equals(shown(layer)));
        } catch (AssertionError timedOut) {
            assertEquals(expected, shown(layer));
        }
    }

    private static List<String> shown(VectorLayer<?> layer) {
        List<?> visible = layer.getVisibleElements();
        List<String> shown = new ArrayList<>();
        for (Object element : visible == null ? Collections.emptyList() : visible) {
            Marker marker = (Marker) element;
            // The icon is read from the style for zoom 10, the opening zoom. Any visible element
            // that is not a Marker fails the cast.
            shown.add(mark(marker.getStyleSet().getZoomStyle(10).textureInfo.bitmap, marker.getMapPos()));
        }
        Collections.sort(shown);
        // Before the layer has been culled this returns null rather than an empty list, so an
        // expected empty list only matches after a cull.
        return visible == null ? null : shown;
    }

    private static String mark(Bitmap icon, MapPos at) {
        // Positions are rounded to whole internal units, so small floating-point differences
        // between expected and shown do not break equality.
        String position = String.format("%.0f %.0f", at.x, at.y);
        // The prefix is the centre pixel of the icon as eight hex digits, so markers are compared
        // by icon colour as well as position. A null icon gives the two rounded coordinates alone.
        return icon == null ? position : String.format("%08x ", icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2)) + position;
    }
}

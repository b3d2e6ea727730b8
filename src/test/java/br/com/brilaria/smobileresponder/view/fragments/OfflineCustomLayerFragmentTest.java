/*
 * Tests the mapsforge map that drawer entry 3 opens, reading its state straight from the
 * fragment's mapView, downloadLayer, tileRendererLayer and marker fields. Online, the tile source
 * URL and the map limit follow the server configuration. Every marker is compared as a sorted list
 * of strings built from the icon's centre colour and the position to four decimals. Stored tiles
 * come from a map file that writeMapFile writes byte by byte with the configured bounds in its
 * header. Further tests cover the event button after a change of user picks up a new dispatch, and
 * leaving the map before the server answers.
 */
package br.com.brilaria.smobileresponder.view.fragments;

import android.app.Activity;
import android.app.DialogFragment;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import br.com.brilaria.smobileresponder.NavigationHelper;
import br.com.brilaria.smobileresponder.R;
import br.com.brilaria.smobileresponder.WithStandIn;
import br.com.brilaria.smobileresponder.host.Host;
import br.com.brilaria.smobileresponder.view.FragmentTag;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Tile;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.download.TileDownloadLayer;
import org.mapsforge.map.layer.download.tilesource.OnlineTileSource;
import org.mapsforge.map.layer.overlay.Marker;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer's map entry (mapsforge), online or from a stored map file. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OfflineCustomLayerFragmentTest extends WithStandIn {
    @Test
    public void onlineTheMapShowsEventsByPriorityUnitsTheDispatchAndThePosition() throws Exception {
        server.getState().configure("UseStoredTiles", false);
        server.changeEvent("1003", new JSONObject().put("Priority", 3));
        server.changeEvent("1004", new JSONObject().put("Location", new JSONObject().put("Latitude", "-8.07").put("Longitude", "-34.89")));
        server.dispatch("SUP-01", "1002");
        Activity main = logOn("joao.silva", "1234", "SUP-01");

        Host.drawer(main, 3);
        OfflineCustomLayerFragment map = (OfflineCustomLayerFragment) NavigationHelper.getFragment(FragmentTag.MapsForge);
        // The tile source is a private field of TileDownloadLayer, read by reflection to check the
        // URL it builds for tile 412, 534 at zoom 10.
        Field source = TileDownloadLayer.class.getDeclaredField("tileSource");
        source.setAccessible(true);
        assertEquals("https://127.0.0.1:443/10/412/534.png", ((OnlineTileSource) source.get(map.downloadLayer)).getTileUrl(new Tile(412, 534, (byte) 10, 256)).toString());
        // The limit is the box -8.2, -35.05, -7.9, -34.8, given as south, west, north, east.
        assertEquals(new BoundingBox(-8.2, -35.05, -7.9, -34.8), map.mapView.getModel().mapViewPosition.getMapLimit());
        // Besides the four events, the dispatched event gets its own high-icon marker at the
        // position of the medium one, and the own position gets a unit marker.
        List<String> expected = new ArrayList<>(Arrays.asList(mark(R.drawable.map_marker_event_high, -8.0502, -34.8942),
                mark(R.drawable.map_marker_event_medium, -8.0472, -34.9120), mark(R.drawable.map_marker_event_low, -8.0590, -34.9010),
                mark(R.drawable.map_marker_event, -8.07, -34.89), mark(R.drawable.map_marker_event_high, -8.0472, -34.9120),
                mark(R.drawable.map_marker_unit, -8.0476, -34.8770)));
        // A supervisor also sees each unit whose server state has a LoggedUser, at that unit's
        // location.
        for (String id : new String[] {"USA-01", "USB-02", "USB-03", "SUP-01"}) {
            JSONObject unit = server.getState().getUnit(id);
            if (unit.has("LoggedUser")) {
                expected.add(mark(R.drawable.map_marker_unit, unit.getJSONObject("Location").getDouble("Latitude"), unit.getJSONObject("Location").getDouble("Longitude")));
            }
        }
        // Both lists are sorted, so the order of the map's layers does not matter.
        Collections.sort(expected);
        assertEquals(expected, markers(map));

        Host.tap(main, R.id.mapview_eventplace);
        assertEquals(new LatLong(-8.0472, -34.9120), map.mapView.getModel().mapViewPosition.getCenter());
        // After the permission and a location at -8.06, -34.88, the current-position marker moves
        // there, and the position button then centres the map on it without an alert.
        Host.allowPermissionsAndFix(-8.06, -34.88);
        Host.settle();
        assertEquals(new LatLong(-8.06, -34.88), map.currentPositionMarker.getLatLong());
        Host.tap(main, R.id.mapview_mylocaion);
        assertEquals(new LatLong(-8.06, -34.88), map.mapView.getModel().mapViewPosition.getCenter());
        assertNull(Host.alert());

        // A new event with priority 1 appears with the high icon once a 30-second advance of the
        // main looper lets the map refresh.
        server.changeEvent("1005", new JSONObject().put("Priority", 1).put("Location", new JSONObject().put("Latitude", "-8.08").put("Longitude", "-34.9")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Host.settle();
        assertTrue(markers(map).contains(mark(R.drawable.map_marker_event_high, -8.08, -34.9)));
    }

    @Test
    public void withStoredTilesTheMapFileIsReadAndOnlySupervisorsSeeUnits() throws Exception {
        server.getState().configure("UseStoredTiles", true);
        // The map file is written to external storage before logon opens any screen.
        writeMapFile(new File(Environment.getExternalStorageDirectory(), "brazil.map"));
        Activity main = logOn("maria.souza", "1234", "USB-02");

        Host.drawer(main, 3);
        OfflineCustomLayerFragment map = (OfflineCustomLayerFragment) NavigationHelper.getFragment(FragmentTag.MapsForge);
        // The store's bounds equal the bounds written in the file header, so the written file is
        // the one that was opened.
        assertEquals(new BoundingBox(-8.2, -35.05, -7.9, -34.8), map.tileRendererLayer.getMapDataStore().boundingBox());
        List<String> shown = markers(map);
        String position = mark(R.drawable.map_marker_unit, -8.0476, -34.8770);
        assertTrue(shown.contains(mark(R.drawable.map_marker_event_high, -8.0502, -34.8942)));
        // The first eight characters of a mark are the icon colour. Filtering on them keeps only
        // unit-icon markers, and just the own position is expected, so this user sees no other
        // units.
        assertEquals(Arrays.asList(position), shown.stream().filter(marker -> marker.startsWith(position.substring(0, 8))).collect(Collectors.toList()));
        Host.tap(main, R.id.mapview_eventplace);
        assertEquals(main.getString(R.string.alert_mapviewfindevent_title) + ": " + main.getString(R.string.alert_mapviewfindevent_message), Host.alert());
    }

    @Test
    public void theEventButtonFindsTheDispatchTheUnitHoldsNow() {
        server.getState().configure("UseStoredTiles", false);
        server.dispatch("SUP-01", "1002");
        Activity main = logOn("joao.silva", "1234", "SUP-01");
        Host.drawer(main, 3);
        OfflineCustomLayerFragment map = (OfflineCustomLayerFragment) NavigationHelper.getFragment(FragmentTag.MapsForge);

        // The unit is sent to another event; the change of user reads it at once.
        server.dispatch("SUP-01", "1001");
        // Drawer item 5 opens the change-user dialog, which is found by its fragment tag.
        Host.drawer(main, 5);
        DialogFragment dialog = (DialogFragment) main.getFragmentManager().findFragmentByTag(FragmentTag.ChangeUser.getTag());
        ((EditText) dialog.getView().findViewById(R.id.change_user_username)).setText("maria.souza");
        ((EditText) dialog.getView().findViewById(R.id.change_user_password)).setText("1234");
        ((EditText) dialog.getView().findViewById(R.id.change_user_phone)).setText("81911112222");
        dialog.getView().findViewById(R.id.change_user_confirm).performClick();
        Host.settle();
        // An alert follows the confirmation and is dismissed before the map buttons are used.
        Host.confirmAlert();

        Host.tap(main, R.id.mapview_eventplace);
        // Both the centre and the event marker move to -8.0502, -34.8942, not to the earlier
        // dispatch at -8.0472, -34.9120.
        assertEquals(new LatLong(-8.0502, -34.8942), map.mapView.getModel().mapViewPosition.getCenter());
        assertEquals(new LatLong(-8.0502, -34.8942), map.currentEventMarker.getLatLong());
    }

    @Test
    public void leftBeforeTheUnitsArriveTheNextScreenStays() {
        server.getState().configure("UseStoredTiles", false);
        Activity main = logOn("joao.silva", "1234", "SUP-01");
        // The server answers only after the supervisor has gone to the list of dispatched events.
        beforeTheServerAnswers(() -> NavigationHelper.showFragment(FragmentTag.MapsForge, R.id.container_details),
                () -> NavigationHelper.showFragment(FragmentTag.DispatchedEvents, R.id.container_details));

        assertTrue(NavigationHelper.getFragment(FragmentTag.DispatchedEvents).isVisible());
    }

    private static String mark(int drawable, double latitude, double longitude) {
        android.graphics.Bitmap icon = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), drawable);
        // The format matches markers: centre pixel as eight hex digits, then latitude and
        // longitude to four decimals, the precision of every coordinate these tests use.
        return String.format("%08x %.4f %.4f", icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2), latitude, longitude);
    }

    private static List<String> markers(OfflineCustomLayerFragment map) {
        List<String> shown = new ArrayList<>();
        for (Layer layer : map.mapView.getLayerManager().getLayers()) {
            if (layer instanceof Marker) {
                // Mapsforge keeps the marker bitmap in its own type.
                // AndroidGraphicFactory.getBitmap gives the Android bitmap whose centre pixel is
                // read.
                android.graphics.Bitmap icon = AndroidGraphicFactory.getBitmap(((Marker) layer).getBitmap());
                LatLong at = layer.getPosition();
                shown.add(String.format("%08x %.4f %.4f", icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2), at.latitude, at.longitude));
            }
        }
        Collections.sort(shown);
        return shown;
    }

    /** A map file as the mapsforge format describes it: the header of the configured bounds and one zoom interval of empty tiles. */
    static void writeMapFile(File file) throws IOException {
        // A 2 by 2 block of tiles at base zoom 10: columns 412 to 413 and rows 534 to 535.
        int base = 10, left = 412, right = 413, top = 534, bottom = 535;
        // The tile index takes 5 bytes per tile: 2 × 2 × 5 = 20.
        int index = (right - left + 1) * (bottom - top + 1) * 5;
        byte[] projection = "Mercator".getBytes("UTF-8");
        // Counts every byte written after the 20-byte magic and this 4-byte length. With the
        // 8-byte projection name it is 72, so the sub-file starts at 20 + 4 + 72 = 96.
        int header = 4 + 8 + 8 + 16 + 2 + 1 + projection.length + 1 + 2 + 2 + 1 + 3 + 8 + 8;
        long start = 20 + 4 + header;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeBytes("mapsforge binary OSM");
            out.writeInt(header);
            out.writeInt(3);
            // start + index, 96 + 20 = 116, is the total number of bytes written to the file.
            out.writeLong(start + index);
            out.writeLong(System.currentTimeMillis());
            // The bounds in millionths of a degree, -8.2, -35.05, -7.9, -34.8: the box the test
            // reads back from the store.
            out.writeInt(-8200000);
            out.writeInt(-35050000);
            out.writeInt(-7900000);
            out.writeInt(-34800000);
            out.writeShort(256);
            out.writeByte(projection.length);
            out.write(projection);
            out.writeByte(0);
            out.writeShort(0);
            out.writeShort(0);
            out.writeByte(1);
            // The one zoom interval: base zoom 10 and two more zoom bytes, then where its sub-file
            // starts and how long it is.
            out.write(new byte[] {(byte) base, 0, 21});
            out.writeLong(start);
            out.writeLong(index);
            // Each of the four index entries is a zero byte and the offset 20, the sub-file's own
            // length, so every tile's data begins at the sub-file's end and is empty.
            for (int i = 0; i < index / 5; i++) {
                out.writeByte(0);
                out.writeInt(index);
            }
        }
    }
}

/*
 * Checks the nearby events list. Events the server holds are listed, and a new event appears after
 * the timed refresh. Each row's map button either alerts when the event has no location or opens
 * the mapsforge map.
 */
package br.com.brilaria.smobileresponder.view.fragments;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import br.com.brilaria.smobileresponder.NavigationHelper;
import br.com.brilaria.smobileresponder.R;
import br.com.brilaria.smobileresponder.WithStandIn;
import br.com.brilaria.smobileresponder.host.Host;
import br.com.brilaria.smobileresponder.view.FragmentTag;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class NearbyEventsFragmentTest extends WithStandIn {
    private static void findOnMap(ListView list, int position) {
        // The row view is built fresh by the adapter for that position, so its button acts on that
        // item whether or not the list has laid the row out.
        list.getAdapter().getView(position, null, list).findViewById(R.id.view_event_item_find_on_map).performClick();
        Host.settle();
    }

    @Test
    public void activeEventsAreListedAndFoundOnTheMap() throws Exception {
        Activity main = logOn("joao.silva", "1234", "USA-01");
        NavigationHelper.showFragment(FragmentTag.NearbyEvents, R.id.container_details);
        Host.settle();
        ListView list = main.findViewById(R.id.fragment_events_list);
        assertEquals(3, list.getCount());

        // Event 2000 has a type and an address but no location, which the map button below reports
        // in an alert.
        server.changeEvent("2000", new JSONObject("{\"Type\":\"PSIQUIÁTRICO\",\"Address\":\"Rua Nova, 1\"}"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        Host.settle();
        assertEquals(4, list.getCount());
        TextView id = list.getAdapter().getView(3, null, list).findViewById(R.id.view_event_item_id);
        assertEquals("2000", id.getText().toString());

        findOnMap(list, 3);
        assertEquals("Ver no mapa: A ocorrência não possui localização.", Host.alert());
        Host.confirmAlert();
        findOnMap(list, 0);
        assertNotNull(NavigationHelper.getFragment(FragmentTag.MapsForge));
    }
}

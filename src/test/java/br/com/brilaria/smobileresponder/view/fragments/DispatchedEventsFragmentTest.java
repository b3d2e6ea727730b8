/*
 * Checks that drawer entry 1 lists the unit's events, reading the screen as lines of text. After
 * the dispatch the list shows the event's id, type, subtype, address, status, dispatched units and
 * description, followed by another event's id, and a closed event appears too.
 */
package br.com.brilaria.smobileresponder.view.fragments;

import android.app.Activity;

import br.com.brilaria.smobileresponder.WithStandIn;
import br.com.brilaria.smobileresponder.host.Host;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class DispatchedEventsFragmentTest extends WithStandIn {
    @Test
    public void theDrawerListsTheEventsDispatchedToTheUnit() {
        server.dispatch("USA-01", "1002");
        Activity main = logOn("joao.silva", "1234", "USA-01");
        Host.drawer(main, 1);
        String screen = Host.screen(main);
        assertTrue(screen, screen.contains("1002\nCLÍNICO\nCONVULSÃO\nRua Real da Torre, 120\n"));
        assertTrue(screen, screen.contains("STATUS: DESPACHADA\nUNIDADES DESPACHADAS: USA-01\nCriança em crise convulsiva.\n1000\n"));
        assertTrue(screen, screen.contains("STATUS: FECHADA\n"));
    }
}

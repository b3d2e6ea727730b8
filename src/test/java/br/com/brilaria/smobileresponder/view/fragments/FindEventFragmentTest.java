/*
 * Checks the screen that looks up an event by the id typed in. openFindEvent logs on and shows it
 * in the details container. The tests cover an empty, a known and an unknown id, the units line
 * shown after an earlier search, and a search answered after the user has moved to another screen.
 */
package br.com.brilaria.smobileresponder.view.fragments;

import android.app.Activity;
import android.view.View;

import br.com.brilaria.smobileresponder.NavigationHelper;
import br.com.brilaria.smobileresponder.R;
import br.com.brilaria.smobileresponder.WithStandIn;
import br.com.brilaria.smobileresponder.host.Host;
import br.com.brilaria.smobileresponder.view.FragmentTag;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class FindEventFragmentTest extends WithStandIn {
    private Activity openFindEvent() {
        Activity main = logOn("joao.silva", "1234", "USA-01");
        NavigationHelper.showFragment(FragmentTag.FindEvent, R.id.container_details);
        Host.settle();
        return main;
    }

    @Test
    public void anEventIsFoundByItsIdAndAnEmptyOrUnknownIdIsRefused() {
        Activity main = openFindEvent();

        // An empty id is refused locally with an alert.
        Host.tap(main, R.id.fragment_find_event_button);
        assertEquals("Atenção: Favor informar um número de ocorrência válido.", Host.alert());
        Host.confirmAlert();

        Host.type(main, R.id.fragment_find_event_id, "1001");
        Host.tap(main, R.id.fragment_find_event_button);
        assertTrue(Host.screen(main).contains("TRAUMA - ACIDENTE DE TRÂNSITO\nAv. Agamenon Magalhães, 2000\n"));

        // An unknown id raises a not-found alert naming it and hides the event view left from the
        // previous search.
        Host.type(main, R.id.fragment_find_event_id, "9999");
        Host.tap(main, R.id.fragment_find_event_button);
        assertEquals("Atenção: Ocorrência 9999 não encontrada.", Host.alert());
        assertEquals(View.GONE, main.findViewById(R.id.fragment_find_event_eventview).getVisibility());
    }

    @Test
    public void theUnitsOfALaterEventShowAfterAnEventWithout() {
        Activity main = openFindEvent();

        // Event 1002 is shown first, and the search that follows for 1003 must still show its
        // dispatched units line.
        Host.type(main, R.id.fragment_find_event_id, "1002");
        Host.tap(main, R.id.fragment_find_event_button);
        Host.type(main, R.id.fragment_find_event_id, "1003");
        Host.tap(main, R.id.fragment_find_event_button);
        assertTrue(Host.screen(main).contains("Unidades Despachadas: USB-03\n"));
    }

    @Test
    public void leftBeforeTheAnswerTheNextScreenStays() {
        Activity main = openFindEvent();
        Host.type(main, R.id.fragment_find_event_id, "1003");
        // The server answers only after the user has gone to the list of dispatched events.
        beforeTheServerAnswers(() -> main.findViewById(R.id.fragment_find_event_button).performClick(),
                () -> NavigationHelper.showFragment(FragmentTag.DispatchedEvents, R.id.container_details));

        assertTrue(NavigationHelper.getFragment(FragmentTag.DispatchedEvents).isVisible());
    }
}

/*
 * Checks the screen that shows the event the unit is dispatched to. shown reads a text view's
 * text, and installNavigationApp registers an activity that answers VIEW intents in the navigation
 * scheme, so the app has somewhere to send routes. The tests cover a held event shown and
 * acknowledged at logon, a refresh that picks up a new dispatch, a refresh answered after the user
 * has left, the navigation intents to the event, the hospital and an address, and the alert when
 * no app can navigate.
 */
package br.com.brilaria.smobileresponder.view.fragments;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

import br.com.brilaria.smobileresponder.NavigationHelper;
import br.com.brilaria.smobileresponder.R;
import br.com.brilaria.smobileresponder.WithStandIn;
import br.com.brilaria.smobileresponder.dataContracts.entities.UnitStatus;
import br.com.brilaria.smobileresponder.host.Host;
import br.com.brilaria.smobileresponder.view.FragmentTag;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DispatchedEventFragmentTest extends WithStandIn {
    private static String shown(Activity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static void installNavigationApp() {
        ComponentName navigation = new ComponentName("com.example.navigation", "com.example.navigation.Navigate");
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Both the activity and a VIEW filter with the default category and this scheme are needed
        // for the package manager to resolve the intent.
        packageManager.addActivityIfNotPresent(navigation);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("google.navigation");
        packageManager.addIntentFilterForActivity(navigation, filter);
    }

    @Test
    public void theHeldEventIsShownAndAcknowledged() {
        Activity main = logOn("carlos.lima", "1234", "USB-03");

        // This unit already holds event 1003 at logon, and showing it acknowledges it on the
        // server.
        assertEquals("1003", shown(main, R.id.fragment_dispatched_event_id));
        assertEquals(View.GONE, main.findViewById(R.id.fragment_dispatchedevent_empty).getVisibility());
        assertEquals(UnitStatus.Acknowledged.getCode(), server.getState().getUnitStatus("USB-03"));
    }

    @Test
    public void refreshFetchesANewDispatchAndAcknowledgesIt() {
        Activity main = logOn("joao.silva", "1234", "USA-01");
        // With nothing dispatched the empty view is visible.
        assertEquals(View.VISIBLE, main.findViewById(R.id.fragment_dispatchedevent_empty).getVisibility());

        server.dispatch("USA-01", "1001");
        // The dispatch is made after logon, so only the refresh can pick it up.
        Host.tap(main, R.id.fragment_dispatchedevent_refresh);

        assertEquals("1001", shown(main, R.id.fragment_dispatched_event_id));
        assertEquals(UnitStatus.Acknowledged.getCode(), server.getState().getUnitStatus("USA-01"));
    }

    @Test
    public void leftBeforeTheRefreshAnswersTheNextScreenStays() {
        Activity main = logOn("carlos.lima", "1234", "USB-03");
        // The server answers only after the user has gone to the list of dispatched events.
        beforeTheServerAnswers(() -> main.findViewById(R.id.btn_refresh_event_info).performClick(),
                () -> NavigationHelper.showFragment(FragmentTag.DispatchedEvents, R.id.container_details));

        assertTrue(NavigationHelper.getFragment(FragmentTag.DispatchedEvents).isVisible());
    }

    @Test
    public void navigationGoesToTheEventOrTheHospital() throws Exception {
        installNavigationApp();
        Activity main = logOn("carlos.lima", "1234", "USB-03");

        Host.tap(main, R.id.dispatchedEvent_navigateTo);
        // With coordinates the query is latitude,longitude followed by driving mode; the hospital
        // button uses the hospital's coordinates.
        assertEquals("google.navigation:q=-8.059,-34.901&mode=d", Host.nextStarted().getDataString());
        Host.tap(main, R.id.imageLocationHospital);
        assertEquals("google.navigation:q=-8.0269,-34.9014&mode=d", Host.nextStarted().getDataString());

        // Without coordinates, to the address.
        server.changeEvent("1003", new JSONObject().put("Address", "Rua do Sol, 10 #2")
                .put("Location", new JSONObject().put("Latitude", "0").put("Longitude", "0")));
        // Fifteen seconds lets the scheduled refresh fetch the changed event, and the alert it
        // raises is confirmed before tapping again.
        Host.elapse(15000);
        Host.confirmAlert();
        Host.tap(main, R.id.dispatchedEvent_navigateTo);
        // The address is percent-encoded: each space becomes %20, the comma %2C and # becomes %23.
        assertEquals("google.navigation:q=Rua%20do%20Sol%2C%2010%20%232&mode=d", Host.nextStarted().getDataString());
    }

    @Test
    public void withoutANavigationAppItSaysSo() {
        Activity main = logOn("carlos.lima", "1234", "USB-03");

        // No app answers the navigation intent here, so an alert is shown in place of starting
        // one.
        Host.tap(main, R.id.dispatchedEvent_navigateTo);
        assertEquals(main.getString(R.string.alert_navigation_title) + ": "
                + main.getString(R.string.alert_navigation_noApplicationInstalled), Host.alert());
    }
}

/*
 * Checks how a logged-on unit reacts when the local DispatchServer dispatches, changes or cancels
 * an event. Each test makes the server-side change and then advances the clock by POLL so the app
 * polls. It then checks the alert, the dispatched-event screen, the status the server holds, the
 * state in EventsManager and UnitsManager, or a notification when the activity is paused.
 */
package br.com.brilaria.smobileresponder.manager;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import br.com.brilaria.smobileresponder.R;
import br.com.brilaria.smobileresponder.WithStandIn;
import br.com.brilaria.smobileresponder.dataContracts.entities.UnitStatus;
import br.com.brilaria.smobileresponder.host.Host;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class EventsManagerDispatchTest extends WithStandIn {
    /**
     * Milliseconds of simulated time passed to Host.elapse after each server-side change, so the
     * app's poll has picked the change up before the checks.
     */
    private static final long POLL = 15000;

    private static String alert(Activity main, int message) {
        return main.getString(R.string.alert_dispatchedevent_title) + ": " + main.getString(message);
    }

    /**
     * Logs on as the unit, dispatches the event on the server and lets one POLL pass, so the
     * dispatch is already received when the caller starts checking.
     */
    private static Activity dispatched(String unit, String event) {
        Activity main = logOn("joao.silva", "1234", unit);
        server.dispatch(unit, event);
        Host.elapse(POLL);
        return main;
    }

    @Test
    public void aPolledDispatchIsAlertedAndOkAcknowledgesIt() {
        Activity main = dispatched("USB-02", "1002");

        assertEquals(alert(main, R.string.alert_dispatchedevent_message_new), Host.alert());
        assertEquals("1002", ((TextView) main.findViewById(R.id.fragment_dispatched_event_id)).getText().toString());
        Host.confirmAlert();
        // Confirming the alert has sent Acknowledged to the server for this unit.
        assertEquals(UnitStatus.Acknowledged.getCode(), server.getState().getUnitStatus("USB-02"));
    }

    @Test
    public void aChangedEventIsAnnouncedAndShown() throws Exception {
        Activity main = dispatched("SUP-01", "1001");
        Host.confirmAlert();

        // The coordinates are strings with a decimal comma; the app is expected to read -8,5 as
        // the number -8.5.
        server.changeEvent("1001", new JSONObject().put("Address", "Rua da Aurora, 100")
                .put("Location", new JSONObject().put("Latitude", "-8,5").put("Longitude", "-34,9")));
        Host.elapse(POLL);

        assertEquals(alert(main, R.string.alert_dispatchedevent_message_updated), Host.alert());
        assertEquals("Rua da Aurora, 100", ((TextView) main.findViewById(R.id.fragment_dispatched_event_address)).getText().toString());
        assertEquals(-8.5, EventsManager.getDispatchedEvent().getLocation().getLatitude(), 0);
    }

    @Test
    public void aCancelledDispatchFreesTheUnit() {
        Activity main = dispatched("USA-01", "1002");
        Host.confirmAlert();

        server.cancelDispatch("USA-01");
        Host.elapse(POLL);

        // After the cancel is polled, the unit is back to Available and no dispatched event is
        // held.
        assertEquals(UnitStatus.Available, UnitsManager.getUnitStatus());
        assertEquals(null, EventsManager.getDispatchedEvent());
    }

    @Test
    public void withTheAppInTheBackgroundADispatchIsANotification() {
        Activity main = logOn("joao.silva", "1234", "USB-03");
        // Pausing the activity puts the app in the background, where the dispatch is expected to
        // raise one notification instead of an alert.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        server.dispatch("USB-03", "1001");
        Host.elapse(POLL);

        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());
    }
}

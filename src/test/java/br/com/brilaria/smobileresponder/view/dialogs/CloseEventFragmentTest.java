/*
 * Checks the dialog that closes the unit's current event. Each test dispatches an event to a unit
 * before logon, opens the dialog through NavigationHelper, and reads the server's event record
 * after confirm. The first test covers the required comment and the closing of both event and
 * unit. The second empties the disposition-code map held by the mobile configuration to reach the
 * empty-choice check, then adds a one-digit code.
 */
package br.com.brilaria.smobileresponder.view.dialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.widget.EditText;

import br.com.brilaria.smobileresponder.NavigationHelper;
import br.com.brilaria.smobileresponder.R;
import br.com.brilaria.smobileresponder.WithStandIn;
import br.com.brilaria.smobileresponder.dataContracts.entities.UnitStatus;
import br.com.brilaria.smobileresponder.host.Host;
import br.com.brilaria.smobileresponder.manager.ApplicationManager;
import br.com.brilaria.smobileresponder.manager.UnitsManager;
import br.com.brilaria.smobileresponder.view.FragmentTag;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CloseEventFragmentTest extends WithStandIn {
    @Test
    public void theEventIsClosedWithItsCodeOnceACommentIsGiven() {
        // Dispatching before logon makes this event the unit's current one when the dialog opens.
        server.dispatch("USB-02", "1002");
        Activity main = logOn("maria.souza", "1234", "USB-02");
        DialogFragment dialog = (DialogFragment) NavigationHelper.showFragment(FragmentTag.CloseEvent, null);
        Host.settle();

        // Confirming with no comment is refused with an alert before anything is sent.
        dialog.getDialog().findViewById(R.id.closeevent_confirm).performClick();
        assertEquals(main.getString(R.string.closeevent_confirm) + ": " + main.getString(R.string.closeEvent_alert_commentRequired), Host.alert());
        Host.confirmAlert();

        ((EditText) dialog.getDialog().findViewById(R.id.closeevent_comments)).setText("Paciente atendido no local");
        dialog.getDialog().findViewById(R.id.closeevent_confirm).performClick();
        Host.settle();

        JSONObject event = server.getState().getEvent("1002");
        assertFalse(event.optBoolean("IsOpen"));
        // No code was picked, yet the server receives "01" from the configured codes.
        assertEquals("01", event.optString("Disposition"));
        // The stored comment holds the typed text followed by the latitude, so the current
        // position is appended on closing.
        assertTrue(event.optJSONArray("Comments").toString().contains("Paciente atendido no local Latitude: -8.0476"));
        // Closing also makes the unit Available, both locally and on the server.
        assertEquals(UnitStatus.Available, UnitsManager.getUnitStatus());
        assertEquals(UnitStatus.Available.getCode(), server.getState().getUnitStatus("USB-02"));
    }

    @Test
    public void withNoCodesItAsksForOneAndAOneDigitCodeIsSentWhole() {
        server.dispatch("USA-01", "1001");
        Activity main = logOn("joao.silva", "1234", "USA-01");
        Map<String, String> codes = ApplicationManager.getMobileConfiguration().getCloseEventDispositionCodes();
        // The map from the configuration is cleared in place, so the dialog opened next has no
        // codes to choose from.
        codes.clear();
        DialogFragment dialog = (DialogFragment) NavigationHelper.showFragment(FragmentTag.CloseEvent, null);
        Host.settle();
        ((EditText) dialog.getDialog().findViewById(R.id.closeevent_comments)).setText("Trote");
        dialog.getDialog().findViewById(R.id.closeevent_confirm).performClick();
        // With no codes the dialog reuses the out-of-service empty-reason message.
        assertEquals(main.getString(R.string.closeevent_confirm) + ": " + main.getString(R.string.alert_outofservice_message_emptyreason), Host.alert());
        Host.confirmAlert();
        // Dismissed so that a new dialog picks up the code added next.
        dialog.dismiss();
        Host.settle();

        // A single code keyed "7" is added; the server must receive "7" as it stands, not padded
        // to two digits like "01".
        codes.put("7", "Trote");
        dialog = (DialogFragment) NavigationHelper.showFragment(FragmentTag.CloseEvent, null);
        Host.settle();
        ((EditText) dialog.getDialog().findViewById(R.id.closeevent_comments)).setText("Trote");
        dialog.getDialog().findViewById(R.id.closeevent_confirm).performClick();
        Host.settle();
        assertEquals("7", server.getState().getEvent("1001").optString("Disposition"));
    }
}

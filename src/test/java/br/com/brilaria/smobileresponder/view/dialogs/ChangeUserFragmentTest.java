/*
 * Checks the dialog, opened from drawer entry 5, that logs another user on to the same unit.
 * fromDrawer fills user, password and phone, presses confirm and settles; the tests then read the
 * alert, the unit's logged user on the server and the activity started next.
 */
package br.com.brilaria.smobileresponder.view.dialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.widget.EditText;

import br.com.brilaria.smobileresponder.R;
import br.com.brilaria.smobileresponder.WithStandIn;
import br.com.brilaria.smobileresponder.host.Host;
import br.com.brilaria.smobileresponder.view.FragmentTag;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class ChangeUserFragmentTest extends WithStandIn {
    private static DialogFragment fromDrawer(Activity main, String user, String password, String phone) {
        // Drawer position 5 opens the change-user dialog, which is then found by its tag.
        Host.drawer(main, 5);
        DialogFragment dialog = (DialogFragment) main.getFragmentManager().findFragmentByTag(FragmentTag.ChangeUser.getTag());
        ((EditText) dialog.getView().findViewById(R.id.change_user_username)).setText(user);
        ((EditText) dialog.getView().findViewById(R.id.change_user_password)).setText(password);
        ((EditText) dialog.getView().findViewById(R.id.change_user_phone)).setText(phone);
        dialog.getView().findViewById(R.id.change_user_confirm).performClick();
        Host.settle();
        return dialog;
    }

    @Test
    public void theDrawerLogsAnotherUserOnToTheSameUnit() {
        Activity main = logOn("joao.silva", "1234", "USA-01");
        fromDrawer(main, "maria.souza", "1234", "81911112222");

        assertEquals(main.getString(R.string.change_user_authentication) + ": " + main.getString(R.string.change_user_authentication_sucess), Host.alert());
        // The server's unit record names the new user, and the next activity's title shows that
        // user with the same unit.
        assertEquals("maria.souza", server.getState().getUnit("USA-01").optString("LoggedUser"));
        // Host.follow gives the activity started after the change, or null when none was, as the
        // second test relies on.
        Activity next = Host.follow();
        assertEquals("SMobile - SAMU 192 Recife / ID: maria.souza / Unid: USA-01", next.getActionBar().getTitle().toString());
    }

    @Test
    public void eachEmptyFieldIsRefusedAndNothingIsSent() {
        Activity main = logOn("carlos.lima", "1234", "USB-02");
        // Each case leaves exactly one of user, password and phone empty.
        String[][] cases = {{"", "1234", "81"}, {"joao.silva", "", "81"}, {"joao.silva", "1234", ""}};
        for (String[] c : cases) {
            fromDrawer(main, c[0], c[1], c[2]);
            assertEquals(main.getString(R.string.change_user_alert) + ": " + main.getString(R.string.change_user_fields_required), Host.alert());
            Host.confirmAlert();
        }
        // The unit keeps its first user and no activity follows, so none of the refusals reached
        // the server.
        assertEquals("carlos.lima", server.getState().getUnit("USB-02").optString("LoggedUser"));
        assertNull(Host.follow());
    }
}

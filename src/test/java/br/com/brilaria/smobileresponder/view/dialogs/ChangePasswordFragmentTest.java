/*
 * Drives the change-password dialog from the options menu, then checks the alert it raises and the
 * password the server holds afterwards. Each test logs on and calls fromMenu, which opens the
 * dialog, fills its three fields, presses send and lets queued work run. alert builds the expected
 * text in the same title, colon and message form that Host.alert returns. The tests cover a
 * successful change, the local checks that stop a request, and the server's refusal of a wrong
 * current password.
 */
package br.com.brilaria.smobileresponder.view.dialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.widget.EditText;

import br.com.brilaria.smobileresponder.R;
import br.com.brilaria.smobileresponder.WithStandIn;
import br.com.brilaria.smobileresponder.dataContracts.ResultCode;
import br.com.brilaria.smobileresponder.host.Host;
import br.com.brilaria.smobileresponder.view.FragmentTag;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class ChangePasswordFragmentTest extends WithStandIn {
    private static DialogFragment fromMenu(Activity main, String password, String newPassword, String confirmation) {
        shadowOf(main).clickMenuItem(R.id.action_changepassword);
        // Lets the menu's work finish so the dialog is attached before it is looked up by its tag.
        Host.settle();
        DialogFragment dialog = (DialogFragment) main.getFragmentManager().findFragmentByTag(FragmentTag.ChangePassword.getTag());
        ((EditText) dialog.getView().findViewById(R.id.changepassword_password)).setText(password);
        ((EditText) dialog.getView().findViewById(R.id.changepassword_newpassword)).setText(newPassword);
        ((EditText) dialog.getView().findViewById(R.id.changepassword_confirmpassword)).setText(confirmation);
        dialog.getView().findViewById(R.id.changepassword_send).performClick();
        // Settling after the click lets the request and its reply run, so callers read the final
        // alert and server state.
        Host.settle();
        return dialog;
    }

    private static String alert(Activity main, int message) {
        // For example, the success case expects the change-password title, then ": ", then the
        // success message.
        return main.getString(R.string.alert_changepassword_title) + ": " + main.getString(message);
    }

    @Test
    public void theMenuChangesThePassword() {
        Activity main = logOn("maria.souza", "1234", "USB-02");
        DialogFragment dialog = fromMenu(main, "1234", "nova-senha", "nova-senha");

        assertEquals(alert(main, R.string.alert_changepassword_message_success), Host.alert());
        // A null inner dialog shows the fragment closed itself after the successful change.
        assertNull(dialog.getDialog());
        assertEquals("nova-senha", server.getState().getPassword("maria.souza"));
    }

    @Test
    public void eachCheckNamesItsFaultAndNothingIsSent() {
        Activity main = logOn("joao.silva", "1234", "USA-01");
        Object[][] cases = {
                {"", "abc", "abc", R.string.alert_changepassword_message_emptypassword},
                {"1234", "", "", R.string.alert_changepassword_message_emptynewpassword},
                {"1234", "abc", "abd", R.string.alert_changepassword_message_passwordnotmatch},
        };
        // Each case gives current password, new password, confirmation and the message the failing
        // check must name: empty current password, then empty new password, then a confirmation
        // that differs.
        for (Object[] c : cases) {
            DialogFragment dialog = fromMenu(main, (String) c[0], (String) c[1], (String) c[2]);
            assertEquals(alert(main, (Integer) c[3]), Host.alert());
            // The alert is confirmed and the dialog dismissed so the next case opens a fresh
            // dialog from the menu.
            Host.confirmAlert();
            dialog.dismiss();
            Host.settle();
        }
        // The stored password is unchanged after all three refusals, so none of them reached the
        // server.
        assertEquals("1234", server.getState().getPassword("joao.silva"));
    }

    @Test
    public void aWrongCurrentPasswordIsRefusedByTheServer() {
        Activity main = logOn("carlos.lima", "1234", "USB-03");
        fromMenu(main, "errada", "abc", "abc");

        // A wrong current password passes the local checks, so the refusal comes from the server
        // as a result-code alert and not a change-password alert.
        assertEquals(main.getString(R.string.alert_resultcode_title) + ": " + main.getString(ResultCode.InvalidUsernameOrPassword.getDescriptionId()), Host.alert());
        assertEquals("1234", server.getState().getPassword("carlos.lima"));
    }
}

/*
 * Checks that the logoff dialog refuses a bad mileage and sends a good one. Empty, zero and
 * non-numeric values each raise the invalid-mileage alert and leave the session logged on; 48213
 * logs off and is stored as the unit's mileage on the server.
 */
package br.com.brilaria.smobileresponder.view.dialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.widget.EditText;

import br.com.brilaria.smobileresponder.NavigationHelper;
import br.com.brilaria.smobileresponder.R;
import br.com.brilaria.smobileresponder.WithStandIn;
import br.com.brilaria.smobileresponder.host.Host;
import br.com.brilaria.smobileresponder.manager.CredentialsManager;
import br.com.brilaria.smobileresponder.view.FragmentTag;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LogoffFragmentTest extends WithStandIn {
    @Test
    public void theMileageIsCheckedAndSentWithTheLogoff() {
        Activity main = logOn("joao.silva", "1234", "USA-01");
        DialogFragment dialog = (DialogFragment) NavigationHelper.showFragment(FragmentTag.Logout, null);
        Host.settle();
        EditText mileage = dialog.getDialog().findViewById(R.id.logout_mileage);

        // No settle is needed between tries, since the refusal alert is raised on the click
        // itself.
        for (String invalid : new String[]{"", "0", "km"}) {
            mileage.setText(invalid);
            dialog.getDialog().findViewById(R.id.logout_confirm).performClick();
            assertEquals(main.getString(R.string.alert_logout_title) + ": " + main.getString(R.string.alert_logout_message_invalidmileage), Host.alert());
            Host.confirmAlert();
            // Still logged on after each refusal shows no logoff took place.
            assertTrue(CredentialsManager.isLogged());
        }

        mileage.setText("48213");
        dialog.getDialog().findViewById(R.id.logout_confirm).performClick();
        // Settling lets the logoff request finish before the session and the server's mileage are
        // read.
        Host.settle();
        assertFalse(CredentialsManager.isLogged());
        assertEquals(48213, server.getState().getUnit("USA-01").optInt("Mileage"));
    }
}

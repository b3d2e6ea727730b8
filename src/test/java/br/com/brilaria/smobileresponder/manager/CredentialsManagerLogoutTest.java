/*
 * Drives logout from the navigation drawer against the local DispatchServer. It checks both the
 * app's session in CredentialsManager and the server's LoggedUser for the unit. For USA-01 the
 * confirmation alert ends the session on both sides and opens LoginActivity. For USB-03 an alert
 * refuses logout and everything stays as it was.
 */
package br.com.brilaria.smobileresponder.manager;

import android.app.Activity;

import br.com.brilaria.smobileresponder.R;
import br.com.brilaria.smobileresponder.WithStandIn;
import br.com.brilaria.smobileresponder.host.Host;
import br.com.brilaria.smobileresponder.view.activities.LoginActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class CredentialsManagerLogoutTest extends WithStandIn {
    /**
     * Drawer position passed to Host.drawer to pick the logout entry.
     */
    private static final int LOGOUT_ENTRY = 6;

    private static void chooseLogout(Activity main) {
        Host.drawer(main, LOGOUT_ENTRY);
    }

    @Test
    public void theDrawersLogoutEndsTheSessionAtTheServer() {
        Activity main = logOn("joao.silva", "1234", "USA-01");
        chooseLogout(main);
        assertEquals(main.getString(R.string.logout_title) + ": " + main.getString(R.string.logout_message_confirm), Host.alert());
        Host.confirmAlert();

        assertFalse(CredentialsManager.isLogged());
        // optString gives an empty string both when LoggedUser was cleared and when the key is
        // absent.
        assertEquals("", server.getState().getUnit("USA-01").optString("LoggedUser"));
        assertTrue(Host.follow() instanceof LoginActivity);
    }

    @Test
    public void aUnitThatIsNotAvailableCannotLogOut() {
        Activity main = logOn("carlos.lima", "1234", "USB-03");
        chooseLogout(main);

        assertEquals(main.getString(R.string.alert_logout_title) + ": " + main.getString(R.string.alert_logout_message_unitnotavailable), Host.alert());
        assertTrue(CredentialsManager.isLogged());
        assertEquals("carlos.lima", server.getState().getUnit("USB-03").optString("LoggedUser"));
        // A refused logout opens no further activity.
        assertNull(Host.follow());
    }
}

/*
 * Exercises LoginActivity against a DispatchServer: a full logon, the remember-me option,
 * validation of each empty field and a refused password. Tests either use the inherited logOn, or
 * build the login screen directly and fill its four fields by hand. They then check the alert, the
 * screen that follows and the server's record of the unit.
 */
package br.com.brilaria.smobileresponder.view.activities;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;

import br.com.brilaria.smobileresponder.ConfigurationHelper;
import br.com.brilaria.smobileresponder.R;
import br.com.brilaria.smobileresponder.WithStandIn;
import br.com.brilaria.smobileresponder.dataContracts.ResultCode;
import br.com.brilaria.smobileresponder.dataContracts.entities.UnitStatus;
import br.com.brilaria.smobileresponder.host.Host;
import br.com.brilaria.smobileresponder.manager.UnitsManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LoginActivityTest extends WithStandIn {
    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * The permission grant, the location fix and the saved server address are all put in place
     * before the activity is built.
     */
    private static LoginActivity loginScreen() {
        Host.allowPermissionsAndFix(-8.05, -34.9);
        ConfigurationHelper.savePreference(ConfigurationHelper.ConfigurationEntry.ServerAddress, server.getBaseUrl());
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * All four fields are typed every time, so a value from an earlier case never stays behind.
     */
    private static void fill(Activity login, String username, String password, String phone, String unit) {
        Host.type(login, R.id.activity_login_username, username);
        Host.type(login, R.id.activity_login_password, password);
        Host.type(login, R.id.activity_login_phone, phone);
        Host.type(login, R.id.activity_login_unit, unit);
    }

    @Test
    public void logOnReachesTheMainScreenWithTheUnitAvailable() {
        Activity main = logOn("joao.silva", "1234", "USA-01");

        assertTrue(main instanceof MainActivity);
        // The action bar title carries the user and the unit after a fixed prefix.
        assertEquals("SMobile - SAMU 192 Recife / ID: joao.silva / Unid: USA-01", main.getActionBar().getTitle().toString());
        assertEquals("joao.silva", server.getState().getUnit("USA-01").optString("LoggedUser"));
        // The logon marks the unit Available both in the server's state and in UnitsManager.
        assertEquals(UnitStatus.Available.getCode(), server.getState().getUnitStatus("USA-01"));
        assertEquals(UnitStatus.Available, UnitsManager.getUnitStatus());
    }

    @Test
    public void rememberMeKeepsTheUnitForTheNextLogon() {
        LoginActivity login = loginScreen();
        fill(login, "maria.souza", "1234", "81988887777", "USB-02");
        ((CheckBox) login.findViewById(R.id.activity_login_rememberme)).setChecked(true);
        Host.tap(login, R.id.activity_login_button);
        assertTrue(Host.follow() instanceof MainActivity);

        // A new login screen built after the logon shows the remembered unit and keeps the box
        // ticked.
        LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("USB-02", ((EditText) next.findViewById(R.id.activity_login_unit)).getText().toString());
        assertTrue(((CheckBox) next.findViewById(R.id.activity_login_rememberme)).isChecked());
    }

    @Test
    public void eachEmptyFieldIsNamedAndNothingIsSent() {
        // Each row leaves exactly one field empty and ends with the message expected for that
        // field.
        String[][] cases = {
                {"", "1234", "81", "USA-01", text(R.string.alert_login_message_invalidusername)},
                {"joao.silva", "", "81", "USA-01", text(R.string.alert_login_message_invalidpassword)},
                {"joao.silva", "1234", "", "USA-01", text(R.string.alert_login_message_invalidphone)},
                {"joao.silva", "1234", "81", "", text(R.string.alert_login_message_invalidunit)},
        };
        LoginActivity login = loginScreen();
        for (String[] c : cases) {
            fill(login, c[0], c[1], c[2], c[3]);
            Host.tap(login, R.id.activity_login_button);
            assertEquals(text(R.string.alert_login_title) + ": " + c[4], Host.alert());
            Host.confirmAlert();
        }
        // Host.follow returning null shows that none of the four taps led to another screen.
        assertNull(Host.follow());
    }

    @Test
    public void aWrongPasswordIsRefusedByTheServer() {
        LoginActivity login = loginScreen();
        fill(login, "carlos.lima", "errada", "81", "USB-03");
        Host.tap(login, R.id.activity_login_button);

        // The server refuses the pair, the alert shows the InvalidUsernameOrPassword description,
        // and no other screen follows.
        assertEquals(text(R.string.alert_resultcode_title) + ": " + text(ResultCode.InvalidUsernameOrPassword.getDescriptionId()), Host.alert());
        assertNull(Host.follow());
    }
}

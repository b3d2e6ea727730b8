/*
 * Drives requests through NetworkManager against DispatchServer instances and checks how each
 * failing result code reaches the user: the alert text, whether the logon survives and which
 * screen follows. Some tests provoke a code by starting a second server on a free port or by
 * rewriting its settings, then point the saved server address at it before sending. Each extra
 * server is stopped in a finally block, so its port is released even when an assertion fails.
 */
package br.com.brilaria.smobileresponder.network;

import android.app.Activity;

import br.com.brilaria.smobileresponder.ConfigurationHelper;
import br.com.brilaria.smobileresponder.R;
import br.com.brilaria.smobileresponder.WithStandIn;
import br.com.brilaria.smobileresponder.dataContracts.ResultCode;
import br.com.brilaria.smobileresponder.host.Host;
import br.com.brilaria.smobileresponder.manager.CredentialsManager;
import br.com.brilaria.smobileresponder.manager.NetworkManager;
import br.com.brilaria.smobileresponder.network.requests.AuthenticateRequest;
import br.com.brilaria.smobileresponder.network.requests.GetEventByIdRequest;
import br.com.brilaria.smobileresponder.network.requests.GetUnitRequest;
import br.com.brilaria.smobileresponder.view.activities.LoginActivity;
import br.com.brilaria.smobileresponder.view.activities.MainActivity;

import dispatchstub.DispatchServer;
import dispatchstub.State;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class RequestBaseTest extends WithStandIn {
    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Builds the alert text shown for a result code: the resultcode title, a colon and a space,
     * then the code's localized description.
     */
    private static String alertFor(ResultCode code) {
        return text(R.string.alert_resultcode_title) + ": " + text(code.getDescriptionId());
    }

    private static void pointAt(String address) {
        ConfigurationHelper.savePreference(ConfigurationHelper.ConfigurationEntry.ServerAddress, address);
    }

    /**
     * The host is settled after every send so the alert and state read next already reflect the
     * response.
     */
    private static void send(IRequest request) {
        NetworkManager.sendRequest(request);
        Host.settle();
    }

    @Test
    public void aCustomErrorShowsTheServersMessage() {
        logOn("joao.silva", "1234", "USA-01");
        // For the missing event 9999 the server answers with its own text, and the alert shows
        // that text after the title instead of a code description.
        send(new GetEventByIdRequest("9999"));
        assertEquals(text(R.string.alert_resultcode_title) + ": Ocorrência 9999 não encontrada.", Host.alert());
    }

    @Test
    public void anUnknownTokenWhileLoggedOnEndsTheLogon() throws Exception {
        logOn("joao.silva", "1234", "USA-01");
        // A fresh server on port 0 takes any free port and never issued the token from the earlier
        // logon, so requests sent to it carry an unknown token.
        DispatchServer restarted = DispatchServer.start(0);
        try {
            pointAt(restarted.getBaseUrl());
            send(new GetUnitRequest());
            assertEquals(alertFor(ResultCode.InvalidToken), Host.alert());
            // The logon is cleared and the login screen opened only once the alert is confirmed,
            // so the checks below must come after this call.
            Host.confirmAlert();
            assertFalse(CredentialsManager.isLogged());
            assertTrue(Host.follow() instanceof LoginActivity);
        } finally {
            restarted.stop();
        }
    }

    @Test
    public void anUnknownTokenBeforeLogonIsRenewedSilently() throws Exception {
        Host.allowPermissionsAndFix(-8.05, -34.9);
        pointAt(server.getBaseUrl());
        // Authenticating against the first server gives the app a token that the fresh server
        // below does not know.
        send(new AuthenticateRequest());
        DispatchServer restarted = DispatchServer.start(0);
        try {
            Activity main = Host.logOn(restarted.getBaseUrl(), "joao.silva", "1234", "81", "USA-01", activity -> { });
            // No alert means the unknown token met during logon was renewed without involving the
            // user.
            assertNull(Host.alert());
            assertTrue(main instanceof MainActivity);
        } finally {
            restarted.stop();
        }
    }

    @Test
    public void aLogonTakenOverElsewhereAsksForANewLogon() {
        logOn("joao.silva", "1234", "USA-01");
        State state = server.getState();
        JSONObject authenticate = new AuthenticateRequest().getBody();
        // Authenticates a second client with the same body directly through the server state and
        // reads its Token. The next call logs on the same user and unit with that token, which
        // takes the logon away from the app's token.
        String token = ((JSONObject) state.handle("Security", "Authenticate", null, authenticate, null).data).optString("Token");
        state.handle("Credentials", "Logon", token, State.parse("{\"username\":\"joao.silva\",\"password\":\"1234\",\"unitId\":\"USA-01\",\"phone\":\"81\"}"), null);

        send(new GetUnitRequest());
        assertEquals(alertFor(ResultCode.LogonRequired), Host.alert());
        Host.confirmAlert();
        assertFalse(CredentialsManager.isLogged());
    }

    @Test
    public void anUnsupportedVersionOffersTheUpdate() throws Exception {
        Path settings = Files.createTempFile("settings", ".properties");
        // Raising the accepted version from 0.27 to 0.28 makes the server reject a client
        // reporting 0.27 with the unsupported-version code.
        Files.writeString(settings, Files.readString(Path.of("stubs/settings.properties")).replace("versions=0.27", "versions=0.28"));
        DispatchServer newer = DispatchServer.start(0, settings.toString(), new File("stubs/data.json").getAbsolutePath());
        try {
            Activity login = Host.logOn(newer.getBaseUrl(), "joao.silva", "1234", "81", "USA-01", activity -> { });
            assertTrue(login instanceof LoginActivity);
            String alert = Host.alert();
            // Only the start is compared because more text follows the server's message. Passing
            // the alert as the assertion message shows the full text on failure.
            assertTrue(alert, alert.startsWith(text(R.string.alert_resultcode_unsupport_version_title) + ": "
                    + text(R.string.resultcode_unsupportedversion) + "\nEsta versão do aplicativo não é mais suportada.\n"));
        } finally {
            newer.stop();
        }
    }

    @Test
    public void anUnreachableServerIsANetworkError() {
        logOn("joao.silva", "1234", "USA-01");
        DispatchServer gone;
        try {
            // Starting a server and stopping it at once yields a base URL on a port where nothing
            // listens.
            gone = DispatchServer.start(0);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        gone.stop();
        pointAt(gone.getBaseUrl());
        send(new GetUnitRequest());
        assertEquals(alertFor(ResultCode.NetworkError), Host.alert());
        // Unlike the token failures above, a network error leaves the logon intact.
        assertTrue(CredentialsManager.isLogged());
        Host.confirmAlert();

        // The space in the host name makes the address unusable as a URL, so the app reports
        // InvalidServerURL rather than a network error.
        pointAt("http://servidor samu/");
        send(new GetUnitRequest());
        assertEquals(alertFor(ResultCode.InvalidServerURL), Host.alert());
    }
}

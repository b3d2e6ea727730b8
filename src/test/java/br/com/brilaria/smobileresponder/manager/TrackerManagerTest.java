/*
 * Checks that the app reports the unit's position to the local DispatchServer and moves the unit
 * to the next transport status once it is near the destination. Each step sets a status on the
 * server or a new position through Host.fix, lets TICK pass, and reads the status and location the
 * server holds.
 */
package br.com.brilaria.smobileresponder.manager;

import br.com.brilaria.smobileresponder.WithStandIn;
import br.com.brilaria.smobileresponder.dataContracts.entities.UnitStatus;
import br.com.brilaria.smobileresponder.host.Host;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class TrackerManagerTest extends WithStandIn {
    private static final long TICK = 30000;

    private static int status(String unit) {
        return server.getState().getUnitStatus(unit);
    }

    @Test
    public void theFixIsReportedAndTheTransportStepsFollowTheDistance() {
        server.dispatch("USA-01", "1001");
        logOn("joao.silva", "1234", "USA-01");
        // The position sent at logon is checked within 1e-9 degrees.
        assertEquals(-8.0476, server.getState().getUnit("USA-01").optJSONObject("Location").optDouble("Latitude"), 1e-9);

        server.setStatus("USA-01", UnitStatus.Arrived.getCode());
        Host.elapse(TICK);
        // One tick after Arrived, the app itself moves the unit on to Transport.
        assertEquals(UnitStatus.Transport.getCode(), status("USA-01"));

        // Moving the unit to this position is reported to the server and, after one tick, changes
        // Transport to TransportArrive.
        Host.fix(-8.0547, -34.8966);
        Host.elapse(TICK);
        assertEquals(UnitStatus.TransportArrive.getCode(), status("USA-01"));
        assertEquals(-8.0547, server.getState().getUnit("USA-01").optJSONObject("Location").optDouble("Latitude"), 1e-9);
    }

    @Test
    public void theRulesNeedAHospitalAndReadBothLatLonForms() throws Exception {
        server.dispatch("USB-02", "1002");
        logOn("maria.souza", "1234", "USB-02");

        server.setStatus("USB-02", UnitStatus.Arrived.getCode());
        Host.elapse(TICK);
        assertEquals("no hospital: the unit stays", UnitStatus.Arrived.getCode(), status("USB-02"));

        // The hospital's position is given here as an LL(lat,lon) string in LatLon.
        server.changeEvent("1002", new JSONObject().put("Hospital", "Hospital Getúlio Vargas").put("LatLon", "LL(-8.0269,-34.9014)"));
        server.setStatus("USB-02", UnitStatus.Redirecting.getCode());
        Host.elapse(TICK);
        assertEquals("far from the hospital", UnitStatus.Redirecting.getCode(), status("USB-02"));

        // This position lies within about a hundredth of a degree of the hospital, close enough to
        // move Redirecting to TransportArrive2 on the next tick.
        Host.fix(-8.0270, -34.9013);
        Host.elapse(TICK);
        assertEquals(UnitStatus.TransportArrive2.getCode(), status("USB-02"));
    }
}

/*
 * Checks the offline request queue. A status change made while the server address cannot be
 * reached is applied locally and stored as one OffLineRequest. Once the address points at the
 * working DispatchServer, it is sent once and the queue is emptied.
 */
package br.com.brilaria.smobileresponder.manager;

import android.app.Activity;

import br.com.brilaria.smobileresponder.ConfigurationHelper;
import br.com.brilaria.smobileresponder.WithStandIn;
import br.com.brilaria.smobileresponder.database.NetworkRequestDataSource;
import br.com.brilaria.smobileresponder.database.SQLiteHelper;
import br.com.brilaria.smobileresponder.dataContracts.entities.UnitStatus;
import br.com.brilaria.smobileresponder.host.Host;
import br.com.brilaria.smobileresponder.network.requests.OffLineRequest;

import dispatchstub.DispatchServer;

import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** One test: the queue's drain loop is posted once per process, when the application starts. */
public class NetworkManagerTest extends WithStandIn {
    private static List<OffLineRequest> queued() {
        return SQLiteHelper.getInstance().getDataSource(NetworkRequestDataSource.class).getRequests();
    }

    @Test
    public void aStatusChangeMadeOfflineIsStoredReplayedOnceAndRemoved() throws Exception {
        Activity main = logOn("carlos.lima", "1234", "USB-03");
        // A second server is started and at once stopped to get a base URL where nothing listens,
        // so requests sent there fail.
        DispatchServer gone = DispatchServer.start(0);
        gone.stop();
        ConfigurationHelper.savePreference(ConfigurationHelper.ConfigurationEntry.ServerAddress, gone.getBaseUrl());

        // Picks the status row that leads to EnRoute and accepts the confirmation alert.
        chooseStatusRow(main, 1);
        Host.confirmAlert();

        // The failed request shows no alert to the user.
        assertNull(Host.alert());
        assertEquals(UnitStatus.EnRoute, UnitsManager.getUnitStatus());
        List<OffLineRequest> stored = queued();
        assertEquals(1, stored.size());
        assertEquals("Units/Enroute", stored.get(0).getService() + "/" + stored.get(0).getAction());
        // The server still holds Acknowledged, so the change reached only the local state and the
        // queue.
        assertEquals(UnitStatus.Acknowledged.getCode(), server.getState().getUnitStatus("USB-03"));

        ConfigurationHelper.savePreference(ConfigurationHelper.ConfigurationEntry.ServerAddress, server.getBaseUrl());
        // Thirty seconds of simulated time let the queue's drain loop retry with the working
        // address.
        Host.elapse(30000);

        assertEquals(UnitStatus.EnRoute.getCode(), server.getState().getUnitStatus("USB-03"));
        assertEquals(0, queued().size());
        // Exactly one event log line carries the status change, so the queued request reached the
        // server once.
        assertEquals(1, server.getState().getEventLog("1003").stream().filter(line -> line.contains("A caminho(8)")).count());
    }
}

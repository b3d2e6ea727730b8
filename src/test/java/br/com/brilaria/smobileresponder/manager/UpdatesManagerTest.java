/*
 * Checks how the app applies updates from the server, both polled changes and JSON arrays passed
 * straight to UpdatesManager.processUpdates. Each update has a numeric Type. Type 1 sets or clears
 * the dispatched event, 2 adds a message, 3 adds or replaces an active event, 4 removes one by
 * EventId, 5 adds an open event or removes a closed one, and 6 sets the unit status. An unknown
 * type or an empty object is skipped without an alert.
 */
package br.com.brilaria.smobileresponder.manager;

import android.os.Looper;

import br.com.brilaria.smobileresponder.WithStandIn;
import br.com.brilaria.smobileresponder.dataContracts.MessageInfo;
import br.com.brilaria.smobileresponder.dataContracts.entities.AgencyEvent;
import br.com.brilaria.smobileresponder.dataContracts.entities.Unit;
import br.com.brilaria.smobileresponder.dataContracts.entities.UnitStatus;
import br.com.brilaria.smobileresponder.host.Host;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UpdatesManagerTest extends WithStandIn {
    /**
     * Formats the active events as ids, each followed by a colon and the address when the address
     * is not empty, e.g. [7:A, 8].
     */
    private static String active() {
        List<String> ids = new ArrayList<>();
        for (AgencyEvent e : EventsManager.getActiveEvents()) {
            ids.add(e.getEventId() + (e.getAddress().isEmpty() ? "" : ":" + e.getAddress()));
        }
        return ids.toString();
    }

    /**
     * Applies the updates directly and then lets Host.settle run before the checks read the
     * managers.
     */
    private static void apply(String updates) throws Exception {
        UpdatesManager.processUpdates(new JSONArray(updates));
        Host.settle();
    }

    @Test
    public void activeEventsAndUnitsFollowTheServer() throws Exception {
        logOn("maria.souza", "1234", "SUP-01");
        List<String> units = new ArrayList<>();
        for (Unit u : ActiveUnitsManager.getActiveUnits()) {
            units.add(u.getUnitId());
        }
        assertTrue(units.toString(), units.contains("SUP-01"));
        assertEquals(3, EventsManager.getActiveEvents().size());

        server.changeEvent("1002", new JSONObject("{\"IsOpen\":false}"));
        server.changeEvent("2001", new JSONObject("{\"Address\":\"Rua Nova, 1\"}"));
        server.changeEvent("1001", new JSONObject("{\"Hospital\":\"HOSPITAL DA RESTAURAÇÃO\"}"));
        // Fifteen seconds of main-looper time let the app poll and receive the three server
        // changes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        Host.settle();

        assertEquals("Hospital de destino: O hospital de destino da ocorrência foi alterado.", Host.alert());
        assertEquals("HOSPITAL DA RESTAURAÇÃO", EventsManager.getActiveEvents().get(0).getHospital());
        // Event 1002 was closed and drops out, and 2001 shows its new address; other addresses are
        // matched by any text.
        assertTrue(active(), active().matches("\\[1001:.*, 1003:.*, 2001:Rua Nova, 1\\]"));
    }

    @Test
    public void newRemovedAndUpdatedEventsEditTheActiveList() throws Exception {
        logOn("joao.silva", "1234", "USA-01");
        // Empties the active list so that only the updates applied below fill it.
        EventsManager.setActiveEvents(new ArrayList<>());
        apply("[{\"Type\":3,\"Event\":{\"EventId\":\"7\",\"IsOpen\":true}},{\"Type\":3,\"Event\":{\"EventId\":\"8\",\"IsOpen\":true}}]");
        // A second type 3 with id 7 replaces the first rather than adding a duplicate, giving 7:A.
        apply("[{\"Type\":3,\"Event\":{\"EventId\":\"7\",\"Address\":\"A\",\"IsOpen\":true}}]");
        assertEquals("[7:A, 8]", active());
        apply("[{\"Type\":5,\"Event\":{\"EventId\":\"9\",\"IsOpen\":true}},{\"Type\":5,\"Event\":{\"EventId\":\"10\",\"IsOpen\":false}}]");
        assertEquals("[7:A, 8, 9]", active());
        // Type 4 removes 7, a closed type 5 removes 9, and type 99 and the empty object change
        // nothing.
        apply("[{\"Type\":4,\"EventId\":\"7\"},{\"Type\":5,\"Event\":{\"EventId\":\"9\",\"IsOpen\":false}},{\"Type\":99},{}]");
        assertEquals("[8]", active());
        assertNull(Host.alert());
    }

    @Test
    public void dispatchStatusAndMessageUpdatesReachTheirManagers() throws Exception {
        logOn("carlos.lima", "1234", "USB-02");
        // The type 6 status and the type 1 event in one array leave the unit Dispatched with event
        // 1002.
        apply("[{\"Type\":6,\"Status\":7},{\"Type\":1,\"Event\":{\"EventId\":\"1002\",\"IsOpen\":true}}]");
        assertEquals("1002", EventsManager.getDispatchedEvent().getEventId());
        assertEquals(UnitStatus.Dispatched, UnitsManager.getUnitStatus());
        assertEquals("Ocorrência: Você recebeu uma nova ocorrência.", Host.alert());
        Host.confirmAlert();

        // Type 1 without an Event clears the dispatched event and puts the unit back to Available.
        apply("[{\"Type\":1}]");
        assertNull(EventsManager.getDispatchedEvent());
        assertEquals(UnitStatus.Available, UnitsManager.getUnitStatus());

        // The new message is expected at the end of the MessagesManager list, marked as Received.
        apply("[{\"Type\":2,\"Message\":{\"Id\":5,\"Subject\":\"S\",\"Content\":\"C\",\"Date\":638509401000000000,"
                + "\"Sender\":{\"UserName\":\"central\"}}}]");
        List<MessageInfo> messages = MessagesManager.getMessages();
        MessageInfo last = messages.get(messages.size() - 1);
        assertEquals("S|C|central|Received", last.getSubject() + "|" + last.getContent() + "|" + last.getSender().getUserName()
                + "|" + last.getMessageDirection());
    }
}

/*
 * Exercises the messages screens. A message the server sends reaches the app after the timed
 * check, is stored, and is shown. Checked messages are deleted one at a time or all at once.
 * Composing picks a group or terminal destination, insists on content, and sends through the
 * server, which keeps every message it receives. Stored counts come from the messages data source
 * and sent messages from the server's state, so the tests check both the database and what left
 * the app.
 */
package br.com.brilaria.smobileresponder.view.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import br.com.brilaria.smobileresponder.NavigationHelper;
import br.com.brilaria.smobileresponder.R;
import br.com.brilaria.smobileresponder.WithStandIn;
import br.com.brilaria.smobileresponder.database.MessagesDataSource;
import br.com.brilaria.smobileresponder.database.SQLiteHelper;
import br.com.brilaria.smobileresponder.host.Host;
import br.com.brilaria.smobileresponder.view.FragmentTag;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MessagesFragmentTest extends WithStandIn {
    private static void poll() {
        // Advancing the main looper's clock by 15 seconds runs any task scheduled within that
        // time, which lets the periodic message check happen. settle then drains what it posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        Host.settle();
    }

    private static int stored() {
        return SQLiteHelper.getInstance().getDataSource(MessagesDataSource.class).getMessages().size();
    }

    private static JSONObject lastSent() {
        List<JSONObject> all = server.getState().getMessages();
        // The server keeps messages in arrival order, so the last one is the one just sent. With
        // none recorded, get(-1) throws an index error.
        return all.get(all.size() - 1);
    }

    @Test
    public void aMessageFromTheCentralIsStoredAndShown() {
        Activity main = logOn("maria.souza", "1234", "USB-02");
        // Counting before and after keeps the check independent of messages already stored.
        int before = stored();
        server.sendMessage("USB-02", "Aviso", "Retorne à base.");
        poll();

        assertEquals("Nova mensagem recebida.", ShadowToast.getTextOfLatestToast());
        assertEquals(before + 1, stored());
        // Drawer item 4 opens the message list, whose text shows subject, origin and content on
        // separate lines.
        Host.drawer(main, 4);
        assertTrue(Host.screen(main).contains("Aviso\nRecebida de central\nRetorne à base.\n"));
    }

    @Test
    public void checkedMessagesAreDeleted() {
        Activity main = logOn("carlos.lima", "1234", "USB-03");
        server.sendMessage("USB-03", "Primeira", "Fica.");
        server.sendMessage("USB-03", "Segunda", "Sai.");
        poll();
        Host.drawer(main, 4);
        int before = stored();

        ListView list = main.findViewById(R.id.fragment_messages_list);
        // Clicking the last row checks the second message sent. The delete below must remove it
        // while the first one stays.
        list.performItemClick(null, list.getCount() - 1, 0);
        Host.tap(main, R.id.fragment_messages_delete);
        assertEquals(before - 1, stored());
        assertFalse(Host.screen(main).contains("Segunda"));
        assertTrue(Host.screen(main).contains("Primeira"));

        // Select all followed by delete leaves no stored message and shows the empty-list text.
        Host.tap(main, R.id.fragment_messages_selectall);
        Host.tap(main, R.id.fragment_messages_delete);
        assertEquals(0, stored());
        assertTrue(Host.screen(main).contains("Nenhuma mensagem."));
    }

    @Test
    public void aMessageIsWrittenToTheChosenTerminal() {
        Activity main = logOn("joao.silva", "1234", "USA-01");
        Host.drawer(main, 4);
        Host.tap(main, R.id.fragment_messages_compose);
        assertTrue(Host.screen(main).contains("Central de Regulação\nJoão Silva\n"));
        Host.tap(main, R.id.destination_tab_group);
        assertTrue(Host.screen(main).contains("Unidades Recife Norte\n"));
        Host.tap(main, R.id.destination_tab_terminal);
        ((ListView) main.findViewById(R.id.terminal_results)).performItemClick(null, 2, 0);
        Host.tap(main, R.id.btn_writemessage);

        // Sending with no content is refused with an alert naming the missing content.
        Host.tap(main, R.id.btn_sendmessage);
        assertEquals("Nova mensagem: Informe o conteúdo da mensagem.", Host.alert());
        Host.confirmAlert();
        Host.type(main, R.id.newmessage_subject, "Apoio");
        Host.type(main, R.id.newmessage_content, "Precisamos de apoio.");
        Host.tap(main, R.id.btn_sendmessage);

        assertEquals("USB-03", lastSent().optJSONArray("Destination").optJSONObject(0).optString("Id"));
        assertEquals("Precisamos de apoio.", lastSent().optString("Content"));
        assertTrue(Host.screen(main).contains("Apoio\nEnviada por USA-01\nPrecisamos de apoio.\n"));
    }

    @Test
    public void writingAgainAfterBackSendsToEachDestinationOnce() {
        Activity main = logOn("maria.souza", "1234", "USB-02");
        Host.drawer(main, 4);
        Host.tap(main, R.id.fragment_messages_compose);
        Host.tap(main, R.id.destination_tab_terminal);
        ((ListView) main.findViewById(R.id.terminal_results)).performItemClick(null, 2, 0);
        Host.tap(main, R.id.btn_writemessage);
        // Going back from the writing screen and writing again must not add the chosen terminal
        // twice: the sent message has one destination.
        main.onBackPressed();
        Host.settle();

        Host.tap(main, R.id.btn_writemessage);
        Host.type(main, R.id.newmessage_content, "Seguimos para a base.");
        Host.tap(main, R.id.btn_sendmessage);
        assertEquals(1, lastSent().optJSONArray("Destination").length());
    }

    @Test
    public void theNewMessageDialogSendsItsMessage() {
        logOn("joao.silva", "1234", "USA-01");
        // With a null container, NewMessage is shown as a dialog. Its send button is clicked
        // directly on the fragment's view.
        Fragment fragment = NavigationHelper.showFragment(FragmentTag.NewMessage, null);
        Host.settle();
        View dialog = fragment.getView();
        ((EditText) dialog.findViewById(R.id.newmessage_content)).setText("Chegamos à base.");
        dialog.findViewById(R.id.newmessage_send).performClick();
        Host.settle();

        assertEquals("Chegamos à base.", lastSent().optString("Content"));
        // From carries the logged-on unit's id.
        assertEquals("USA-01", lastSent().optString("From"));
    }
}

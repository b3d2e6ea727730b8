/*
 * Checks that MessagesDataSource stores a message's subject and content encrypted with
 * Cryptography and the sender's user name as plain text, returns messages decrypted with the
 * newest date first, and deletes a message by the id that addMessage returned.
 */
package br.com.brilaria.smobileresponder.database;

import android.database.Cursor;

import br.com.brilaria.smobileresponder.dataContracts.MessageInfo;
import br.com.brilaria.smobileresponder.dataContracts.entities.Employee;
import br.com.brilaria.smobileresponder.resources.Cryptography;

import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class MessagesDataSourceTest {
    private static MessageInfo message(MessageInfo.Direction direction, String subject, String content, long time, String sender) {
        MessageInfo m = new MessageInfo(direction);
        m.setSubject(subject);
        m.setContent(content);
        m.setDate(new Date(time));
        m.setSender(new Employee(sender));
        return m;
    }

    @Test
    public void messagesAreStoredEncryptedReadNewestFirstAndDeleted() {
        SQLiteHelper helper = SQLiteHelper.getInstance();
        MessagesDataSource source = helper.getDataSource(MessagesDataSource.class);
        MessageInfo older = message(MessageInfo.Direction.Received, "Aviso", "Retorne à base.", 1000, "central");
        // The returned id is set on the message because deleteMessage is later given this object
        // and must find its row.
        older.setId(source.addMessage(older));
        source.addMessage(message(MessageInfo.Direction.Sent, "", "Chegamos.", 2000, "USA-01"));

        // Queries the table directly, past the data source, to see the stored column values;
        // ordering by _id puts the first insert first.
        Cursor raw = helper.getReadableDatabase().rawQuery("select subject, content, sender from messages order by _id", null);
        raw.moveToFirst();
        assertEquals(Cryptography.encrypt("Aviso") + "|" + Cryptography.encrypt("Retorne à base.") + "|central",
                raw.getString(0) + "|" + raw.getString(1) + "|" + raw.getString(2));
        raw.moveToNext();
        // The second message was given an empty subject, and its column is expected to hold null
        // rather than an encrypted value.
        assertNull(raw.getString(0));
        raw.close();

        List<MessageInfo> read = source.getMessages();
        // The message dated 2000 comes before the one dated 1000, and its empty subject reads back
        // as null.
        assertEquals("null|Chegamos.|USA-01|Sent|2000", line(read.get(0)));
        assertEquals("Aviso|Retorne à base.|central|Received|1000", line(read.get(1)));

        assertEquals(1, source.deleteMessage(older));
        assertEquals(1, source.getMessages().size());
    }

    private static String line(MessageInfo m) {
        return m.getSubject() + "|" + m.getContent() + "|" + m.getSender().getUserName() + "|" + m.getMessageDirection()
                + "|" + m.getDate().getTime();
    }
}

/*
 * Runs PersistentCacheDbHelper on a file in a temporary folder. It stores entries, replaces one,
 * reads them back and removes a range, then closes and reopens the file. loadDb must then return
 * the surviving entries as key and byte length, ordered by last write, before remove and clear
 * empty it.
 */
package com.renvinor.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.renvinor.utils.LongMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PersistentCacheDbHelperTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void storesGetsAndRemovesRangesAcrossReopening() throws Exception {
        String path = folder.newFile("cache.db").getPath();
        PersistentCacheDbHelper db = new PersistentCacheDbHelper(path);
        db.add(10, new byte[] { 1, 2, 3 });
        db.add(11, new byte[] { 4 });
        db.add(12, new byte[] { 5, 6 });
        db.add(13, new byte[] { 7 });
        // Replacing an entry makes it the newest.
        db.add(10, new byte[] { 8, 9 });

        assertArrayEquals(new byte[] { 8, 9 }, db.get(10));
        assertNull(db.get(99));

        // 11 and 12 go and 13 stays, so the upper end is excluded.
        db.removeRange(11, 13);
        assertNull(db.get(11));
        assertNull(db.get(12));
        assertArrayEquals(new byte[] { 7 }, db.get(13));
        // Closed before a new helper opens the same path.
        db.closeDb();

        db = new PersistentCacheDbHelper(path);
        // 13 comes before 10 because 10 was rewritten after 13 was added. The values are byte
        // lengths: 1 for {7} and 2 for {8, 9}.
        List<LongMap.Entry<Integer>> entries = db.loadDb();
        assertEquals(2, entries.size());
        assertEquals(13, entries.get(0).getKey());
        assertEquals(1, (int) entries.get(0).getValue());
        assertEquals(10, entries.get(1).getKey());
        assertEquals(2, (int) entries.get(1).getValue());

        db.remove(13);
        assertNull(db.get(13));
        db.clear();
        // After clear, loadDb on the same helper finds no entries.
        assertEquals(0, db.loadDb().size());
        db.closeDb();
    }
}

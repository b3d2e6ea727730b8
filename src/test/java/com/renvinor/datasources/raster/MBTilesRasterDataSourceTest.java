/*
 * Builds an SQLite file that has only a tiles table and reads it through MBTilesRasterDataSource.
 * The reads check that a MapTile's y is turned into a row counted from the bottom, and that tiles
 * with no row give null. A second test checks that a path with no file makes the constructor throw
 * IOException.
 */
package com.renvinor.datasources.raster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.renvinor.components.MapTile;
import com.renvinor.projections.EPSG3857;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MBTilesRasterDataSourceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Inserts one row; tmsRow is stored exactly as given, so the caller does the flipping.
     */
    private static void addTile(SQLiteDatabase db, int zoom, int column, int tmsRow, byte[] data) {
        ContentValues values = new ContentValues();
        values.put("zoom_level", zoom);
        values.put("tile_column", column);
        values.put("tile_row", tmsRow);
        values.put("tile_data", data);
        db.insert("tiles", null, values);
    }

    @Test
    public void readsTilesWithTheRowCountedFromTheBottom() throws Exception {
        File file = new File(folder.getRoot(), "map.mbtiles");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
        // At zoom 2 there are four rows: TMS row 3 is the top row (y 0), TMS row 0 the bottom one.
        addTile(db, 2, 1, 3, new byte[] { 1, 2, 3 });
        addTile(db, 2, 1, 0, new byte[] { 4, 5 });
        // The file is closed before the data source opens it.
        db.close();

        MBTilesRasterDataSource source = new MBTilesRasterDataSource(new EPSG3857(), 0, 18, file.getPath(), false, RuntimeEnvironment.getApplication());

        // x 1, y 0 at zoom 2: 2^2 - 1 - 0 = 3, the row that holds bytes 1, 2, 3.
        assertArrayEquals(new byte[] { 1, 2, 3 }, source.loadTile(new MapTile(1, 0, 2, 0)).getCompressed());
        // y 3 becomes row 4 - 1 - 3 = 0, which holds bytes 4 and 5.
        assertArrayEquals(new byte[] { 4, 5 }, source.loadTile(new MapTile(1, 3, 2, 0)).getCompressed());
        // y 1 becomes row 2, where nothing is stored.
        assertNull(source.loadTile(new MapTile(1, 1, 2, 0)));
        // Column 0 has no rows at all.
        assertNull(source.loadTile(new MapTile(0, 0, 2, 0)));
    }

    @Test
    public void refusesAMissingFile() {
        try {
            new MBTilesRasterDataSource(new EPSG3857(), 0, 18, new File(folder.getRoot(), "none.mbtiles").getPath(), false, RuntimeEnvironment.getApplication());
            // Reached only if the constructor returns instead of throwing.
            fail("a missing file must not open");
        } catch (IOException expected) {
        }
    }
}

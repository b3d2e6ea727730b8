package com.renvinor.datasources.raster;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.renvinor.components.MapTile;
import com.renvinor.components.TileBitmap;
import com.renvinor.projections.Projection;
import com.renvinor.rasterdatasources.AbstractRasterDataSource;

import java.io.File;
import java.io.IOException;

/**
 * Reads tiles from an MBTiles file: an SQLite database whose table tiles(zoom_level, tile_column,
 * tile_row, tile_data) numbers rows from the bottom (TMS), so the row of a map tile is flipped.
 */
public class MBTilesRasterDataSource extends AbstractRasterDataSource {
    private final SQLiteDatabase database;

    /**
     * @param path file of the tiles: an absolute path, or a file name in the app's database
     *            directory
     * @param writable opens the file for writing too; false opens it read-only
     * @throws IOException if the file is missing or is not an SQLite database
     */
    public MBTilesRasterDataSource(Projection projection, int minZoom, int maxZoom, String path, boolean writable, Context context) throws IOException {
        super(projection, minZoom, maxZoom);
        File file = new File(path);
        if (!file.isAbsolute()) {
            file = context.getDatabasePath(path);
        }
        if (!file.isFile()) {
            throw new IOException("MBTiles file not found: " + file);
        }
        try {
            database = SQLiteDatabase.openDatabase(file.getPath(), null,
                    writable ? SQLiteDatabase.OPEN_READWRITE : SQLiteDatabase.OPEN_READONLY);
        } catch (SQLiteException e) {
            throw new IOException("Cannot open MBTiles file " + file + ": " + e.getMessage(), e);
        }
    }

    @Override
    public TileBitmap loadTile(MapTile tile) {
        int tmsRow = (1 << tile.zoom) - 1 - tile.y;
        Cursor cursor = database.rawQuery("SELECT tile_data FROM tiles WHERE zoom_level = ? AND tile_column = ? AND tile_row = ?",
                new String[] { Integer.toString(tile.zoom), Integer.toString(tile.x), Integer.toString(tmsRow) });
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            return new TileBitmap(cursor.getBlob(0));
        } finally {
            cursor.close();
        }
    }
}

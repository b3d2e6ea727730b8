/*
 * Builds each tile's URL from the pattern, fetches it with a blocking HTTP request and wraps the
 * whole response body, undecoded, in a TileBitmap. A non-200 status or an I/O failure is logged
 * and yields null, the same value the interface uses for a missing tile.
 */
package com.renvinor.rasterdatasources;

import com.renvinor.components.MapTile;
import com.renvinor.components.TileBitmap;
import com.renvinor.log.Log;
import com.renvinor.projections.Projection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads tiles over HTTP. The URL pattern names the tile with the placeholders {zoom}, {x} and
 * {y}, for example "http://tiles.example/{zoom}/{x}/{y}.png"; row 0 is the top row.
 */
public class HTTPRasterDataSource extends AbstractRasterDataSource {
    private static final int TIMEOUT_MS = 15000;

    private final String urlPattern;

    public HTTPRasterDataSource(Projection projection, int minZoom, int maxZoom, String urlPattern) {
        super(projection, minZoom, maxZoom);
        this.urlPattern = urlPattern;
    }

    @Override
    public TileBitmap loadTile(MapTile tile) {
        // String.replace swaps every occurrence. For zoom 3, column 5 and row 2, the pattern
        // .../{zoom}/{x}/{y}.png becomes .../3/5/2.png.
        String url = urlPattern.replace("{zoom}", Integer.toString(tile.zoom))
                .replace("{x}", Integer.toString(tile.x))
                .replace("{y}", Integer.toString(tile.y));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int status = connection.getResponseCode();
            // Every other status, such as 204 or 404, ends here with null.
            if (status != HttpURLConnection.HTTP_OK) {
                Log.error("HTTPRasterDataSource: " + url + " answered " + status);
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                // The body is read fully into memory in 8 KB chunks before the TileBitmap is made.
                // The inner finally closes the stream even when a read fails.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                return new TileBitmap(out.toByteArray());
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // A malformed URL from a bad pattern is also an IOException and ends up here.
            Log.error("HTTPRasterDataSource: failed to load " + url + ": " + e.getMessage());
            return null;
        } finally {
            // connection stays null if openConnection threw. Otherwise it is disconnected on every
            // path, including the early returns.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}

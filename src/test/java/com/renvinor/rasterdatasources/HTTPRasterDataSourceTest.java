/*
 * Starts a JDK HttpServer on a free loopback port before each test and stops it after. The server
 * answers one tile path with a fixed four-byte body and 404 for every other path, and logs each
 * request path. The test checks that HTTPRasterDataSource fills {zoom}, {x} and {y} from a
 * MapTile, makes one request per load, and returns null on a 404.
 */
package com.renvinor.rasterdatasources;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.renvinor.components.MapTile;
import com.renvinor.projections.EPSG3857;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HTTPRasterDataSourceTest {
    private static final byte[] TILE = { 10, 20, 30, 40 };

    private HttpServer server;
    /**
     * Synchronized because the handler adds to it on the server's thread while the test thread
     * reads it.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, read back later through getAddress; backlog 0
        // takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                requests.add(path);
                boolean found = path.equals("/tiles/3/5/2.png");
                // A length of -1 tells HttpExchange that no body follows.
                exchange.sendResponseHeaders(found ? 200 : 404, found ? TILE.length : -1);
                OutputStream body = exchange.getResponseBody();
                if (found) {
                    body.write(TILE);
                }
                // Closing the body ends the exchange, for 404s as well.
                body.close();
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops at once, without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void fillsZoomColumnAndRowIntoThePattern() {
        String pattern = "http://127.0.0.1:" + server.getAddress().getPort() + "/tiles/{zoom}/{x}/{y}.png";
        HTTPRasterDataSource source = new HTTPRasterDataSource(new EPSG3857(), 0, 18, pattern);

        // MapTile(5, 2, 3, 0) is x 5, y 2, zoom 3, which fills the pattern as /tiles/3/5/2.png.
        assertArrayEquals(TILE, source.loadTile(new MapTile(5, 2, 3, 0)).getCompressed());
        // Swapping x and y asks for /tiles/3/2/5.png, which gets a 404.
        assertNull(source.loadTile(new MapTile(2, 5, 3, 0)));
        // Exactly two requests reached the server, so neither load was repeated.
        assertEquals(2, requests.size());
        assertEquals("/tiles/3/5/2.png", requests.get(0));
        assertEquals("/tiles/3/2/5.png", requests.get(1));
    }
}

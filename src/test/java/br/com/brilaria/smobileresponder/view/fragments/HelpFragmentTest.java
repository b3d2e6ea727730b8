/*
 * Checks that the help menu item loads the manual page from the app's assets into the web view.
 * The last loaded URL is compared, then the asset behind it is opened and its heading checked, so
 * the page must really exist among the assets.
 */
package br.com.brilaria.smobileresponder.view.fragments;

import android.app.Activity;
import android.webkit.WebView;

import br.com.brilaria.smobileresponder.R;
import br.com.brilaria.smobileresponder.WithStandIn;
import br.com.brilaria.smobileresponder.host.Host;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HelpFragmentTest extends WithStandIn {
    @Test
    public void theMenuShowsTheManualFromTheAssets() throws Exception {
        Activity main = logOn("joao.silva", "1234", "USA-01");
        shadowOf(main).clickMenuItem(R.id.action_help);
        Host.settle();

        String url = shadowOf((WebView) main.findViewById(R.id.wv_help)).getLastLoadedUrl();
        assertEquals("file:///android_asset/SAMU-Manual-de-Uso.html", url);
        // Stripping the asset URL prefix leaves the path the asset manager opens, and
        // try-with-resources closes the stream.
        try (InputStream page = main.getAssets().open(url.substring("file:///android_asset/".length()))) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>SMobile Responder - Manual de Uso</h1>"));
        }
    }
}

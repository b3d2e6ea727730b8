/*
 * Checks that MapView.registerLicense returns false for a null key, an empty key and two formatted
 * keys. After those refusals, OverlayProvider must have no instance, while a new DefaultOverlay
 * still carries a bitmap whose centre pixel is not fully transparent.
 */
package com.renvinor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import com.renvinor.overlay.DefaultOverlay;
import com.renvinor.overlay.OverlayProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapViewLicenseTest {

    @Test
    public void refusesEveryKeyAndKeepsTheWatermark() {
        String[] keys = { null, "", "0123456789abcdef", "XXXX-XXXX-XXXX-XXXX" };
        for (String key : keys) {
            assertFalse(MapView.registerLicense(key, RuntimeEnvironment.getApplication()));
        }

        assertNull(OverlayProvider.getInstance());
        Bitmap watermark = new DefaultOverlay().bitmap;
        assertNotNull(watermark);
        // The unsigned shift by 24 leaves the alpha byte of the ARGB pixel, in the range 0 to 255,
        // so an opaque pixel gives 255 rather than a negative value.
        assertTrue(watermark.getPixel(watermark.getWidth() / 2, watermark.getHeight() / 2) >>> 24 > 0);
    }
}

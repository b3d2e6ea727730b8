/*
 * Starts a DispatchServer that accepts only version 0.28 and serves APKs from an absolute folder,
 * logs on so the unsupported-version alert appears, then confirms that alert. It then checks that
 * the APK was copied byte for byte into the public Downloads folder, and that an install activity
 * was started for it through a content URI.
 */
package br.com.brilaria.smobileresponder.network.requests;

import android.content.Intent;
import android.os.Environment;

import br.com.brilaria.smobileresponder.host.Host;

import dispatchstub.DispatchServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateApkRequestTest {
    @Test
    public void theUpdateButtonDownloadsTheApkAndStartsTheInstaller() throws Exception {
        Path settings = Files.createTempFile("settings", ".properties");
        Files.writeString(settings, Files.readString(Path.of("stubs/settings.properties")).replace("versions=0.27", "versions=0.28")
                .replace("apk=Apks", "apk=" + new File("stubs/Apks").getAbsolutePath()));
        DispatchServer newer = DispatchServer.start(0, settings.toString(), new File("stubs/data.json").getAbsolutePath());
        try {
            Host.logOn(newer.getBaseUrl(), "joao.silva", "1234", "81", "USA-01", activity -> { });
            // Confirming the version alert is what starts the download and installer checked
            // below.
            Host.confirmAlert();

            File apk = new File(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS), "smobile.apk");
            assertArrayEquals(Files.readAllBytes(Path.of("stubs/Apks/smobile.apk")), Files.readAllBytes(apk.toPath()));
            // The install intent is taken from the application's queue of started activities, not
            // an activity's.
            Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            // The installer is given a content URI under the app's provider authority, not a file
            // path.
            assertEquals("content://br.com.brilaria.smobileresponder.provider/download/smobile.apk", install.getDataString());
        } finally {
            newer.stop();
        }
    }
}

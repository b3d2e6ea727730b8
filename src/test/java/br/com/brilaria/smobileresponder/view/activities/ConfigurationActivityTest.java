/*
 * Drives ConfigurationActivity through the host helpers: typing or scanning a server address,
 * tapping save and answering the permission request. Each test then reads the stored ServerAddress
 * preference and checks whether the activity finished and what started next. The permission grant
 * and location fix are set before launch; the last test omits them, and there tapping save
 * requests permissions instead of saving.
 */
package br.com.brilaria.smobileresponder.view.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import br.com.brilaria.smobileresponder.ConfigurationHelper;
import br.com.brilaria.smobileresponder.R;
import br.com.brilaria.smobileresponder.host.Host;

import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationActivityTest {
    private static String saved() {
        // The default is an empty string, so "" means nothing has been saved.
        return ConfigurationHelper.loadPreference(ConfigurationHelper.ConfigurationEntry.ServerAddress, "");
    }

    @Test
    public void theTypedAddressIsSavedAndTheLoginOpens() {
        Host.allowPermissionsAndFix(-8.05, -34.9);
        Activity configuration = Host.launch();
        assertTrue(configuration instanceof ConfigurationActivity);

        Host.type(configuration, R.id.activity_configuration_serveraddress, "http://127.0.0.1:8089/");
        Host.tap(configuration, R.string.configuration_button);

        assertEquals("http://127.0.0.1:8089/", saved());
        assertTrue(configuration.isFinishing());
        assertTrue(Host.follow() instanceof LoginActivity);
    }

    @Test
    public void theAddressIsNormalised() {
        Host.allowPermissionsAndFix(-8.05, -34.9);
        Activity configuration = Host.launch();

        // The Java literal holds a single backslash. The saved result shows three rules: https is
        // added when no scheme is given, the backslash becomes a slash, and a trailing slash is
        // appended.
        Host.type(configuration, R.id.activity_configuration_serveraddress, "servidor:8080\\smobile");
        Host.tap(configuration, R.string.configuration_button);
        assertEquals("https://servidor:8080/smobile/", saved());

        // An address already in normal form is saved unchanged, and the same activity accepts a
        // second save.
        Host.type(configuration, R.id.activity_configuration_serveraddress, "https://servidor/");
        Host.tap(configuration, R.string.configuration_button);
        assertEquals("https://servidor/", saved());
    }

    @Test
    public void aScannedAddressIsSavedAtOnce() {
        Host.allowPermissionsAndFix(-8.05, -34.9);
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
        // Registers a scanner activity for the SCAN intent so that the scan button has something
        // to start.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);
        Activity configuration = Host.launch();

        Host.tap(configuration, R.string.configuration_scan);
        assertEquals("com.google.zxing.client.android.SCAN", shadowOf(configuration).getNextStartedActivity().getAction());

        ((ConfigurationActivity) configuration).onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "http://servidor:8080"));
        // The scanned address gets its trailing slash and is saved directly from the result, with
        // no tap on the save button.
        assertEquals("http://servidor:8080/", saved());
        assertTrue(configuration.isFinishing());
    }

    @Test
    public void aDeniedPermissionSavesNothingAndSaysWhy() {
        // No permission grant is set up here, so tapping save requests permissions instead of
        // storing the address.
        Activity configuration = Host.launch();
        Host.type(configuration, R.id.activity_configuration_serveraddress, "servidor");
        Host.tap(configuration, R.string.configuration_button);
        assertEquals("", saved());
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(configuration).getNextStartedActivity().getAction());

        // The denial is delivered with request code 100; it alerts with the permission message and
        // still leaves the address empty.
        configuration.onRequestPermissionsResult(100, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("", saved());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.alert_genericerror_title) + ": "
                + RuntimeEnvironment.getApplication().getString(R.string.alert_permissionerror_message), Host.alert());
        // Nothing is started after the denial, so the login screen does not open.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}

/*
 * Collects a server address, typed or read from a scanned QR code, normalizes it and saves it as
 * configuration before opening the login screen. A button click or a scan result leads to
 * validateServerAddress, which runs only when the permission checks it depends on return true. It
 * can also run later from onRequestPermissionsResult when a requested permission is granted. The
 * back key asks for confirmation before finishing the activity.
 */
package br.com.brilaria.smobileresponder.view.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import br.com.brilaria.smobileresponder.ConfigurationHelper;
import br.com.brilaria.smobileresponder.NavigationHelper;
import br.com.brilaria.smobileresponder.PermissionHelper;
import br.com.brilaria.smobileresponder.R;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class ConfigurationActivity extends Activity {

    /**
     * Server address field, looked up in onCreate and read by validateServerAddress, so it is null
     * before onCreate runs.
     */
    EditText mEditTextServerAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configuration);

        mEditTextServerAddress = (EditText) findViewById(R.id.activity_configuration_serveraddress);
    }

    public void onConfigurationClick(View v) {
        // Both checks must return true, and the && skips the storage check when the phone-state
        // check returns false.
        if (PermissionHelper.checkReadPhoneStatusPermission(this) && PermissionHelper.checkWriteExternalStoragePermission(this)) {
            validateServerAddress();
        }
    }

    /**
     * Valida o endereço do servidor e redireciona para a tela de login
     */
    private void validateServerAddress() {
        String serverAddress = mEditTextServerAddress.getText().toString().replace("\\", "/");

        if (!serverAddress.endsWith("/")) {
            serverAddress += "/";
        }

        if (!serverAddress.startsWith("http://") && !serverAddress.startsWith("https://")) {
            serverAddress = "https://" + serverAddress;
        }

        // The address is saved before the configured flag, and navigation to login happens only
        // after both are stored.
        ConfigurationHelper.savePreference(ConfigurationHelper.ConfigurationEntry.ServerAddress, serverAddress);
        ConfigurationHelper.savePreference(ConfigurationHelper.ConfigurationEntry.IsConfigured, true);

        NavigationHelper.startActivity(LoginActivity.class);
    }

    /**
     * Captura um QRCode
     */
    public void onScanClick(View v) {
        startScan();
    }

/**
 * Inicia a rotina de captura de QRCode
 */
private void startScan() {
    IntentIntegrator integrator = new IntentIntegrator(this);
    // The scanner's answer comes back through onActivityResult.
    integrator.initiateScan();
}

@Override
public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    if (intent != null) {
        // parseActivityResult returns null for results that are not from this integrator, and
        // those are ignored.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null) {
            String contents = scanResult.getContents();

            // The scanned text is put in the field so validateServerAddress reads it the same way
            // as typed input; only the phone-state check is made on this path.
            mEditTextServerAddress.setText(contents);

            if (PermissionHelper.checkReadPhoneStatusPermission(this)) {
                validateServerAddress();
            }
        }
    }
}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A grant for either request code runs validateServerAddress directly, while a refused or
        // empty result shows the permission error dialog.
        switch (requestCode) {
            case PermissionHelper.REQUEST_READ_PHONE_STATE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    validateServerAddress();
                } else {
                    NavigationHelper.showAlertDialog(getString(R.string.alert_genericerror_title), getString(R.string.alert_permissionerror_message), null);
                }
                return;
            }
            case PermissionHelper.REQUEST_WRITE_EXTERNAL_STORAGE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    validateServerAddress();
                } else {
                    NavigationHelper.showAlertDialog(getString(R.string.alert_genericerror_title), getString(R.string.alert_permissionerror_message), null);
                }
            }
        }
    }

    /**
     * Exibe uma janela questionando se o usuário deseja fechar o aplicativo
     */
    @Override
    public void onBackPressed() {
        // Finishing happens only from the confirming button's listener; no listener is given for
        // the other choice.
        NavigationHelper.showAskDialog(R.string.navigation_exit_title, R.string.navigation_exit_message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ConfigurationActivity.this.finish();
            }
        }, null);
    }
}

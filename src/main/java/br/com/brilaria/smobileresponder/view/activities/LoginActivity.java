/*
 * Shows the login form and sends username, password, phone, unit and the remember-me flag to
 * CredentialsManager.logon. When remember-me is active, username, phone and unit are pre-filled on
 * creation. onLoginClick disables the button, checks each field in turn, stops with an alert at
 * the first empty one, and calls logon only when the phone-state, fine-location and storage checks
 * all return true. onRequestPermissionsResult reacts to a grant by checking the other two
 * permissions but never calls logon, so logging in needs a later click. The options menu opens the
 * about fragment, and the back key asks before closing.
 */
package br.com.brilaria.smobileresponder.view.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import br.com.brilaria.smobileresponder.NavigationHelper;
import br.com.brilaria.smobileresponder.PermissionHelper;
import br.com.brilaria.smobileresponder.R;
import br.com.brilaria.smobileresponder.manager.CredentialsManager;
import br.com.brilaria.smobileresponder.view.FragmentTag;

public class LoginActivity extends Activity {
    EditText beginTime;
    EditText endTime;
    /**
     * Login button, disabled while onLoginClick runs and re-enabled on every exit path of that
     * method.
     */
    Button btn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        btn = (Button)findViewById(R.id.activity_login_button);
        btn.setEnabled(true);

        // The password is never pre-filled; only username, phone and unit are restored, and the
        // checkbox is ticked to match.
        if (CredentialsManager.isRememberMeActive()) {
            String rememberMeUsername = CredentialsManager.getRememberMeUsername();
            String rememberMePhone = CredentialsManager.getRememberMePhone();
            String rememberMeUnit = CredentialsManager.getRememberMeUnit();

            EditText usernameEdit = (EditText)this.findViewById(R.id.activity_login_username);
            usernameEdit.setText(rememberMeUsername);

            EditText phoneEdit = (EditText)this.findViewById(R.id.activity_login_phone);
            phoneEdit.setText(rememberMePhone);

            EditText unitEdit = (EditText)this.findViewById(R.id.activity_login_unit);
            unitEdit.setText(rememberMeUnit);

            CheckBox remindMeCheckbox = (CheckBox)this.findViewById(R.id.activity_login_rememberme);
            remindMeCheckbox.setChecked(true);
        }
    }


    public void onLoginClick(View v) {

        // Disabled first to block repeated taps while the checks below run; each return path below
        // re-enables it.
        btn.setEnabled(false);

        // Its result is ignored, and it runs before any field is checked, so whatever it does
        // happens even when a field is empty.
        PermissionHelper.checkAccessFineLocationPermission(this);

        EditText usernameEdit = (EditText)this.findViewById(R.id.activity_login_username);
        String username = usernameEdit.getText().toString();
        // Fields are checked in the order username, password, phone, unit, and only the first
        // empty one is reported. TextUtils.isEmpty treats an empty field as missing, but a field
        // holding only spaces passes.
        if (TextUtils.isEmpty(username)) {
            NavigationHelper.showAlertDialog(R.string.alert_login_title, R.string.alert_login_message_invalidusername, null);
            btn.setEnabled(true);
            return;
        }

        EditText passwordEdit = (EditText)this.findViewById(R.id.activity_login_password);
        String password = passwordEdit.getText().toString();
        if (TextUtils.isEmpty(password)) {
            NavigationHelper.showAlertDialog(R.string.alert_login_title, R.string.alert_login_message_invalidpassword, null);
            btn.setEnabled(true);
            return;
        }

        EditText phoneEdit = (EditText)this.findViewById(R.id.activity_login_phone);
        String phone = phoneEdit.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            NavigationHelper.showAlertDialog(R.string.alert_login_title, R.string.alert_login_message_invalidphone, null);
            btn.setEnabled(true);
            return;
        }

        EditText unitEdit = (EditText)this.findViewById(R.id.activity_login_unit);
        String unit = unitEdit.getText().toString();
        if (TextUtils.isEmpty(unit)) {
            NavigationHelper.showAlertDialog(R.string.alert_login_title, R.string.alert_login_message_invalidunit, null);
            btn.setEnabled(true);
            return;
        }

        CheckBox remindMeCheckbox = (CheckBox)this.findViewById(R.id.activity_login_rememberme);
        // Autoboxed from the primitive isChecked result, so it is never null here.
        Boolean remindMe = remindMeCheckbox.isChecked();

        // The checks run left to right and stop at the first one that returns false, so later
        // checks are not made on that click.
        if (PermissionHelper.checkReadPhoneStatusPermission(this) && PermissionHelper.checkAccessFineLocationPermission(this) && PermissionHelper.checkWriteExternalStoragePermission(this)) {
            CredentialsManager.logon(username, password, phone, unit, remindMe);
        }

        // Re-enabled whether logon ran or a permission check stopped it.
        btn.setEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Uses the shared global menu resource, whose action_about item is handled below.
        getMenuInflater().inflate(R.menu.global, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only action_about is handled here; any other item falls through to the superclass.
        switch (id) {
            case R.id.action_about:
                NavigationHelper.showFragment(FragmentTag.About, null);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Recebe o resultado das permissões solicitadas e exibe uma mensagem caso o usuário tenha recusado alguma permissão
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each granted code checks the other two permissions, so every grant is followed by checks
        // of the remaining ones. A denial shows the error, and an empty grantResults array, as
        // from an interrupted request, does nothing.
        switch (requestCode) {
            case PermissionHelper.REQUEST_READ_PHONE_STATE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permissão concedida, prosseguir...
                    PermissionHelper.checkAccessFineLocationPermission(this);
                    PermissionHelper.checkWriteExternalStoragePermission(this);
                } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // permissão não concedida, exibe mensagem para o usuário
                    showPermissionError();
                }
                break;
            }
            case PermissionHelper.REQUEST_WRITE_EXTERNAL_STORAGE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permissão concedida, prosseguir...
                    PermissionHelper.checkReadPhoneStatusPermission(this);
                    PermissionHelper.checkAccessFineLocationPermission(this);
                } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // permissão não concedida, exibe mensagem para o usuário
                    showPermissionError();
                }
                break;
            }
            case PermissionHelper.REQUEST_ACCESS_FINE_LOCATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permissão concedida, prosseguir...
                    PermissionHelper.checkReadPhoneStatusPermission(this);
                    PermissionHelper.checkWriteExternalStoragePermission(this);
                } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // permissão não concedida, exibe mensagem para o usuário
                    showPermissionError();
                }
                break;
            }
        }
    }

    /**
     * Uses the same generic error title and permission message that ConfigurationActivity shows on
     * a refused permission.
     */
    public void showPermissionError() {
        NavigationHelper.showAlertDialog(getString(R.string.alert_genericerror_title), getString(R.string.alert_permissionerror_message), null);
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
                LoginActivity.this.finish();
            }
        }, null);
    }
}

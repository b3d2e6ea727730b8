package br.com.brilaria.smobileresponder.host;

import android.app.Activity;

import br.com.brilaria.smobileresponder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a user does, under Robolectric: the launcher, the server address, the logon,
 * and prints what each screen shows. Run by the README's start command against a running
 * dispatch-server stand-in; settings: -Dserver, -Dusername, -Dpassword, -Dphone, -Dunit.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() {
        Host.allowPermissionsAndFix(-8.0476, -34.8770);

        Activity configuration = Host.launch();
        show(configuration);
        Host.type(configuration, R.id.activity_configuration_serveraddress, System.getProperty("server", "http://127.0.0.1:8089/"));
        Host.tap(configuration, R.string.configuration_button);

        Activity login = Host.follow();
        show(login);
        Host.type(login, R.id.activity_login_username, System.getProperty("username", "joao.silva"));
        Host.type(login, R.id.activity_login_password, System.getProperty("password", "1234"));
        Host.type(login, R.id.activity_login_phone, System.getProperty("phone", "81999990000"));
        Host.type(login, R.id.activity_login_unit, System.getProperty("unit", "USA-01"));
        Host.tap(login, R.id.activity_login_button);

        Activity main = Host.follow();
        if (main == null) {
            show(login);
            return;
        }
        Host.settle();
        show(main);
    }

    private static void show(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + " — " + activity.getTitle());
        System.out.print(Host.screen(activity));
    }
}

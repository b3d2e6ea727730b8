package br.com.brilaria.smobileresponder.host;

import android.app.Activity;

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
        Host.logOn(System.getProperty("server", "http://127.0.0.1:8089/"), System.getProperty("username", "joao.silva"),
                System.getProperty("password", "1234"), System.getProperty("phone", "81999990000"),
                System.getProperty("unit", "USA-01"), Start::show);
    }

    private static void show(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + " — " + activity.getTitle());
        System.out.print(Host.screen(activity));
    }
}

package br.com.brilaria.smobileresponder;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Looper;
import android.widget.ListView;

import br.com.brilaria.smobileresponder.host.Host;
import br.com.brilaria.smobileresponder.manager.ApplicationManager;
import br.com.brilaria.smobileresponder.manager.CredentialsManager;
import br.com.brilaria.smobileresponder.view.FragmentTag;

import dispatchstub.DispatchServer;

import java.io.IOException;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/** Tests that run the app against the dispatch-server stand-in, started on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public abstract class WithStandIn {
    protected static DispatchServer server;

    @BeforeClass
    public static void startStandIn() throws IOException {
        server = DispatchServer.start(0);
    }

    @AfterClass
    public static void stopStandIn() {
        server.stop();
    }

    /** The app keeps its session in static fields, which outlive a test: log off, as the user would. */
    @After
    public void endSession() {
        if (CredentialsManager.isLogged()) {
            CredentialsManager.logoff(0);
            Host.settle();
        }
        if (CredentialsManager.isLogged()) {
            CredentialsManager.confirmLogoff();
        }
        ApplicationManager.signOff();
    }

    /** Taps the action bar's status item, then the row at this position of the dialog it opens. */
    protected static void chooseStatusRow(Activity main, int row) {
        shadowOf(main).clickMenuItem(R.id.action_unitstatus);
        Host.settle();
        DialogFragment dialog = (DialogFragment) main.getFragmentManager().findFragmentByTag(FragmentTag.ChangeStatus.getTag());
        shadowOf((ListView) dialog.getDialog().findViewById(R.id.fragment_changestatus_list)).performItemClick(row);
        Host.settle();
    }

    /**
     * The user's steps, each followed by what the screen does at once, while the stand-in holds its answers; then
     * the answers come: the user has acted before the server replied.
     */
    protected static void beforeTheServerAnswers(Runnable... steps) {
        synchronized (server.getState()) {
            for (Runnable step : steps) {
                step.run();
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        Host.settle();
    }

    protected static Activity logOn(String username, String password, String unit) {
        return Host.logOn(server.getBaseUrl(), username, password, "81999990000", unit, activity -> { });
    }
}

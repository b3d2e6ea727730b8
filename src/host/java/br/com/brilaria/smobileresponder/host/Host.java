package br.com.brilaria.smobileresponder.host;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import br.com.brilaria.smobileresponder.R;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric as the app's host, doing what Android and the user would: it grants the permissions
 * the user allows, gives the device a GPS fix, starts the manifest's launcher and each activity the
 * app asks for, types and taps, lets requests finish, and reads what the screen shows.
 */
public final class Host {
    private static final ExecutorService BACKGROUND = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "app-async-tasks");
        thread.setDaemon(true);
        return thread;
    });
    private static final AtomicInteger running = new AtomicInteger();
    private static Application tracked;
    private static long lastFix;

    private Host() {}

    public static void allowPermissionsAndFix(double latitude, double longitude) {
        track();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS);
        fix(latitude, longitude);
    }

    /** The device's GPS reports this position, a little later than the last one. */
    public static void fix(double latitude, double longitude) {
        lastFix = Math.max(System.currentTimeMillis(), lastFix + 1000);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5);
        fix.setTime(lastFix);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /**
     * From the launcher to the logged-on main screen, as a user does it; each screen is handed to
     * onScreen as it shows. Returns the last activity: MainActivity, or LoginActivity when the logon
     * was refused.
     */
    public static Activity logOn(String server, String username, String password, String phone, String unit, Consumer<Activity> onScreen) {
        allowPermissionsAndFix(-8.0476, -34.8770);

        Activity configuration = launch();
        onScreen.accept(configuration);
        type(configuration, R.id.activity_configuration_serveraddress, server);
        tap(configuration, R.string.configuration_button);

        Activity login = follow();
        onScreen.accept(login);
        type(login, R.id.activity_login_username, username);
        type(login, R.id.activity_login_password, password);
        type(login, R.id.activity_login_phone, phone);
        type(login, R.id.activity_login_unit, unit);
        tap(login, R.id.activity_login_button);

        Activity main = follow();
        if (main == null) {
            onScreen.accept(login);
            return login;
        }
        settle();
        onScreen.accept(main);
        return main;
    }

    public static Activity launch() {
        track();
        Application app = RuntimeEnvironment.getApplication();
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Starts the activity the app asked for last, or returns null when it asked for none. */
    public static Activity follow() {
        Intent next = nextStarted();
        return next == null ? null : start(next);
    }

    /** The next intent the app started (another app's screen, or one of its own), or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Taps the view with this id, or the first view that shows this string resource. */
    public static void tap(Activity activity, int idOrText) {
        View view = activity.findViewById(idOrText);
        if (view == null) {
            view = find(activity.getWindow().getDecorView(), activity.getString(idOrText));
        }
        view.performClick();
        settle();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs the main looper until no request is running and nothing is due on it. */
    public static void settle() {
        track();
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (running.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app did not settle");
            }
            pause();
        }
    }

    /**
     * Runs the app's AsyncTasks one at a time, as Android's default executor does, on a thread
     * whose work settle() can count.
     */
    private static void track() {
        Application app = RuntimeEnvironment.getApplication();
        if (tracked == app) {
            return;
        }
        tracked = app;
        ShadowPausedAsyncTask.overrideExecutor(command -> {
            running.incrementAndGet();
            BACKGROUND.execute(() -> {
                try {
                    command.run();
                } finally {
                    running.decrementAndGet();
                }
            });
        });
    }

    /**
     * Lets this much time pass on the main looper's clock, a second at a time, each request
     * answered within its second, so that the app's periodic work sees the replies before it.
     */
    public static void elapse(long millis) {
        for (long passed = 0; passed < millis; passed += 1000) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(Math.min(1000, millis - passed)));
            settle();
        }
    }

    /** Settles until the condition holds: for work on threads of the app's own, such as the map's. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            settle();
            pause();
        }
    }

    private static void pause() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The texts the activity's views show, one per line, and the alert on top, if any. */
    public static String screen(Activity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        String alert = alert();
        if (alert != null) {
            text.append("[alert] ").append(alert).append('\n');
        }
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence shown = ((TextView) view).getText();
            if (shown.length() == 0) {
                shown = ((TextView) view).getHint();
            }
            if (shown != null && shown.length() > 0) {
                text.append(shown).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** The showing alert's title and message, or null. */
    public static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        return shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
    }

    /** Taps the showing alert's positive button. */
    public static void confirmAlert() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Selects the drawer's entry at this position, as a tap on the drawer's list does. */
    public static void drawer(Activity activity, int position) {
        ListView list = (ListView) activity.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        settle();
    }
}

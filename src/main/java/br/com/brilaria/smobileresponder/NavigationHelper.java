/*
 * Shows screens, dialogs and notifications on whichever activity is currently in front.
 * SMobileApplication sets that activity through setCurrentActivity on each resume and clears it on
 * stop or destroy. Most tag-only overloads therefore resolve the activity with getCurrentActivity
 * and return null when none is held. Fragment overloads funnel into showFragment or
 * showMedicalFormFragment with an explicit activity, and these first use getFragment through
 * hasVisibleFragment to avoid a second visible copy of the same tag. Dialog helpers all end in the
 * String-based showDialog. Push notifications become either an in-app alert via showAlert or a
 * system notification with a screen wake-up, depending on the application's open flag.
 */
package br.com.brilaria.smobileresponder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import br.com.brilaria.smobileresponder.manager.UnitsManager;
import br.com.brilaria.smobileresponder.view.FragmentTag;
import br.com.brilaria.smobileresponder.view.activities.MainActivity;
import br.com.brilaria.smobileresponder.view.fragments.MedicalFormFragment;

import java.lang.ref.WeakReference;

/**
 * Helper de navegação entre telas da aplicação.
 */
public class NavigationHelper {

    /**
     * Held weakly so a finished activity can still be garbage collected; get() can then return
     * null, and callers treat that like having no activity.
     */
    private static WeakReference<Activity> weakActivity;

    private NavigationHelper() {}

    /**
     * Passing null, as SMobileApplication.clearReferences does, wraps null, so getCurrentActivity
     * then returns null rather than the previous activity.
     */
    static void setCurrentActivity(Activity activity) {
        weakActivity = new WeakReference<>(activity);
    }

    /**
     * Returns null before the first resume and after the reference has been cleared or collected.
     */
    public static Activity getCurrentActivity() {
        if (weakActivity == null)
            return null;
        else
            return weakActivity.get();
    }

    /**
     * Looks the fragment up by tag in the current activity's fragment manager and returns it only
     * if it is an instance of the tag's fragment class; a missing fragment or no current activity
     * yields null.
     */
    public static Fragment getFragment(FragmentTag tag) {
        Activity currentActivity = NavigationHelper.getCurrentActivity();
        if (currentActivity == null)
            return null;
        FragmentManager fragmentManager = currentActivity.getFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(tag.getTag());
        // The dispatched-event screen may also be registered under the plain "fragment" tag, so
        // that tag is tried when the specific one finds nothing.
        if (tag.getTag().equals("DISPATCHEDEVENT") && fragment == null)
            fragment = fragmentManager.findFragmentByTag("fragment");
        try {
            // Class.cast returns null for a null fragment and throws for a fragment of another
            // class, which the catch below turns into null.
            return tag.getFragmentClass().cast(fragment);
        } catch (ClassCastException e) {
            return null;
        }
    }

    public static Fragment showFragment(Activity activity, FragmentTag tag, Integer resourceFragmentId) {
        return showFragment(activity, tag, resourceFragmentId, false);
    }

    /**
     * Ignores resourceFragmentId and addToBackStack: the new instance is always added without a
     * container view and pushed onto the back stack under its tag. Unlike showFragment it does not
     * check for an already visible copy. Any exception, including one from reflective
     * instantiation, gives null.
     */
    public static Fragment showFragmentDevolucao(Activity activity, FragmentTag tag, Integer resourceFragmentId, boolean addToBackStack) {
        FragmentManager fragmentManager = activity.getFragmentManager();
        try {
            // newInstance needs a public no-argument constructor on the tag's fragment class.
            Fragment fragment = tag.getFragmentClass().newInstance();
            fragmentManager.beginTransaction().add(fragment, tag.getTag()).addToBackStack(tag.getTag()).commit();
            return fragment;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Follows the same flow as showFragment, but builds the fragment with
     * MedicalFormFragment.newInstance so that formId reaches it. Returns null without doing
     * anything when a fragment with this tag is already visible.
     */
    public static Fragment showMedicalFormFragment(Activity activity, FragmentTag tag, Integer resourceFragmentId, boolean addToBackStack, String formId) {
        if (hasVisibleFragment(tag)) {
            return null;
        }
        FragmentManager fragmentManager = activity.getFragmentManager();
        Fragment fragment = null;
        try {
            fragment = MedicalFormFragment.newInstance(formId);
            if (addToBackStack) {
                // With no container id the fragment is added by tag only, with no view slot; with
                // an id it replaces whatever occupies that container. Back-stack entries are named
                // after the tag, so Back can pop the transaction.
                if (resourceFragmentId == null)
                    fragmentManager.beginTransaction().add(fragment, tag.getTag()).addToBackStack(tag.getTag()).commit();
                else
                    fragmentManager.beginTransaction().replace(resourceFragmentId, fragment, tag.getTag()).addToBackStack(tag.getTag()).commit();
            } else {
                if (resourceFragmentId == null)
                    fragmentManager.beginTransaction().add(fragment, tag.getTag()).commit();
                else
                    fragmentManager.beginTransaction().replace(resourceFragmentId, fragment, tag.getTag()).commit();
            }

        } catch (Exception e) {
            // Nothing was shown, so nothing is returned.
            return null;
        }
        return fragment;
    }

    /**
     * Builds a new fragment of the tag's class and commits it. The commit is only scheduled, so
     * the returned fragment is not yet attached when this method returns. Returns null when a
     * fragment with this tag is already visible or when reflective instantiation fails.
     */
    public static Fragment showFragment(Activity activity, FragmentTag tag, Integer resourceFragmentIdOrNull, boolean addToBackStack) {
        if (hasVisibleFragment(tag))
            return null;
        FragmentManager fragmentManager = activity.getFragmentManager();
        Fragment fragment = null;
        try {
            // If newInstance throws, fragment stays null and is returned as null; other exceptions
            // from the transaction are not caught here.
            fragment = tag.getFragmentClass().newInstance();
            if (addToBackStack) {
                // A null container means add by tag only; a container id means replace its current
                // content. Adding to the back stack lets Back undo the transaction.
                if (resourceFragmentIdOrNull == null)
                    fragmentManager.beginTransaction().add(fragment, tag.getTag()).addToBackStack(tag.getTag()).commit();
                else
                    fragmentManager.beginTransaction().replace(resourceFragmentIdOrNull, fragment, tag.getTag()).addToBackStack(tag.getTag()).commit();
            } else {
                if (resourceFragmentIdOrNull == null)
                    fragmentManager.beginTransaction().add(fragment, tag.getTag()).commit();
                else
                    fragmentManager.beginTransaction().replace(resourceFragmentIdOrNull, fragment, tag.getTag()).commit();
            }

        } catch (InstantiationException | IllegalAccessException ex) {
        }
        return fragment;
    }

    /**
     * Shortcut that never adds to the back stack.
     */
    public static Fragment showFragment(FragmentTag tag, Integer resourceFragmentIdOrNull) {
        return showFragment(tag, resourceFragmentIdOrNull, false);
    }

    public static Fragment showMedicalFormFragment(FragmentTag tag, Integer resourceFragmentIdOrNull, String formId) {
        return showMedicalFormFragment(tag, resourceFragmentIdOrNull, false, formId);
    }

    /**
     * Routes to the ordinary showFragment without back stack, not to the activity-based
     * showFragmentDevolucao.
     */
    public static Fragment showFragmentDevolucao(FragmentTag tag, Integer resourceFragmentIdOrNull) {
        return showFragment(tag, resourceFragmentIdOrNull, false);
    }

    /**
     * The title is set even when showFragment then returns null because a fragment with this tag
     * is already visible.
     */
    public static Fragment showFragment(FragmentTag tag, Integer resourceFragmentIdOrNull, String actionBarTitle) {
        getCurrentActivity().getActionBar().setTitle(actionBarTitle);
        return showFragment(tag, resourceFragmentIdOrNull, false);
    }

    /**
     * Always passes true for the back stack, whatever addToBackStack holds. It goes through
     * showFragment, so the visibility check applies.
     */
    public static Fragment showFragmentDevolucao(FragmentTag tag, Integer resourceFragmentIdOrNull, boolean addToBackStack) {
        Activity currentActivity = NavigationHelper.getCurrentActivity();
        if (currentActivity == null)
            return null;
        return showFragment(currentActivity, tag, resourceFragmentIdOrNull, true);
    }

    /**
     * Returns null when no activity is current; otherwise forwards addToBackStack unchanged to the
     * activity-based variant.
     */
    public static Fragment showMedicalFormFragment(FragmentTag tag, Integer resourceFragmentIdOrNull, boolean addToBackStack, String formId) {
        Activity currentActivity = NavigationHelper.getCurrentActivity();
        if (currentActivity == null)
            return null;
        if (addToBackStack) return showMedicalFormFragment(currentActivity, tag, resourceFragmentIdOrNull, true, formId);
        else return showMedicalFormFragment(currentActivity, tag, resourceFragmentIdOrNull, false, formId);
    }

    public static Fragment showFragment(FragmentTag tag, Integer resourceFragmentIdOrNull, boolean addToBackStack) {
        Activity currentActivity = NavigationHelper.getCurrentActivity();
        if (currentActivity == null)
            return null;
        if (addToBackStack)
            return showFragment(currentActivity, tag, resourceFragmentIdOrNull, true);
        else
            return showFragment(currentActivity, tag, resourceFragmentIdOrNull, false);
    }

    /**
     * True only when a fragment with this tag exists in the current activity, has the tag's class
     * and is visible; a hidden or detached one does not block a new copy.
     */
    private static Boolean hasVisibleFragment(FragmentTag tag) {
        Fragment fragment = NavigationHelper.getFragment(tag);
        return fragment != null && fragment.isVisible();
    }

    /**
     * Alerts pass addEmptyAlert as true, so the ic_dialog_alert argument never takes effect; there
     * is one confirm button with the default text.
     */
    public static void showAlertDialog(int idTitle, int idMessage, DialogInterface.OnClickListener onClickListenerOrNull) {
        showDialog(idTitle, idMessage,
                true,
                android.R.drawable.ic_dialog_alert,
                R.string.alert_default_button,
                onClickListenerOrNull,
                false,
                0,
                null);
    }

    // suporte a alert com titulo e mensagem customizaveis
    public static void showAlertDialog(String title, String message, DialogInterface.OnClickListener onClickListenerOrNull) {
        // Same as the resource-id version, but the caller supplies title and message already
        // resolved.
        showDialog(title, message,
                true,
                android.R.drawable.ic_dialog_alert,
                R.string.alert_default_button,
                onClickListenerOrNull,
                false,
                0,
                null);
    }

    // suporte a alert com titulo e mensagem e botao de confirmacao customizaveis
    public static void showAlertDialogCustomButton(String title, String message, int confirmButtonTextResource, DialogInterface.OnClickListener onClickListenerOrNull) {
        // Same as showAlertDialog with String texts, except that the caller picks the confirm
        // button's text resource.
        showDialog(title, message,
                true,
                android.R.drawable.ic_dialog_alert,
                confirmButtonTextResource,
                onClickListenerOrNull,
                false,
                0,
                null);
    }

    /**
     * Shows confirm and cancel buttons with fixed texts; icon 0 with addEmptyAlert false leads to
     * setIcon(0), which shows no drawable.
     */
    public static void showAskDialog(int idTitle, int idMessage, DialogInterface.OnClickListener onConfirm, DialogInterface.OnClickListener onCancel) {
        showDialog(idTitle, idMessage,
                false,
                0,
                R.string.dialog_ask_confirmbutton,
                onConfirm,
                true,
                R.string.dialog_ask_cancelbutton,
                onCancel);
    }

    /**
     * Resolves both string ids through the application resources and delegates to the String
     * overload.
     */
    private static void showDialog(int idTitle, int idMessage,
                                   boolean addEmptyAlert, int iconAlert,
                                   int confirmButtonTextResource, DialogInterface.OnClickListener onClickListenerConfirm,
                                   boolean showNegative, int cancelButtonTextResource, DialogInterface.OnClickListener onClickListenerCancel) {
        showDialog(SMobileApplication.getStringResource(idTitle), SMobileApplication.getStringResource(idMessage),
                addEmptyAlert, iconAlert, confirmButtonTextResource, onClickListenerConfirm, showNegative, cancelButtonTextResource, onClickListenerCancel);
    }

    // suporte a alert com titulo e mensagem customizaveis
    private static void showDialog(String title, String message,
                                   boolean addEmptyAlert, int iconAlert,
                                   int confirmButtonTextResource, DialogInterface.OnClickListener onClickListenerConfirm,
                                   boolean showNegative, int cancelButtonTextResource, DialogInterface.OnClickListener onClickListenerCancel) {
        // Without a foreground activity there is nowhere to attach the dialog, so the request is
        // dropped.
        Activity activity = getCurrentActivity();
        if (activity == null)
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        // Back or a touch outside does not dismiss the dialog, so the user must press a button and
        // the matching listener gets its chance to run.
        builder.setCancelable(false);
        // iconAlert takes effect only when addEmptyAlert is false.
        if (addEmptyAlert)
            builder.setIcon(null);
        else
            builder.setIcon(iconAlert);
        // A null listener still yields a button that simply closes the dialog.
        builder.setPositiveButton(confirmButtonTextResource, onClickListenerConfirm);
        if (showNegative)
            builder.setNegativeButton(cancelButtonTextResource, onClickListenerCancel);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Starts the target from the current activity and then finishes the current one, so Back does
     * not return to it; nothing happens when no activity is current.
     */
    public static void startActivity(Class<? extends Activity> activityClass) {
        Activity currentActivity = getCurrentActivity();
        if (currentActivity == null)
            return;
        currentActivity.startActivity(new Intent(currentActivity, activityClass));
        currentActivity.finish();
    }

    /**
     * Maps a message type to its alert. For Changed and New, the OK button acknowledges through
     * UnitsManager and resets the application's pending type to None. Updated, Removed and
     * FormSent only inform, and any other type shows nothing.
     */
    public static void showAlert(ConfigurationHelper.TypeMessage typeMessage) {

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                UnitsManager.acknowledge();
                SMobileApplication.setTypeMessage(ConfigurationHelper.TypeMessage.None);
            }
        };

        switch (typeMessage) {
            case Changed:
                NavigationHelper.showAlertDialog(R.string.alert_dispatchedevent_title, R.string.alert_dispatchedevent_message_changed, onClickListener);
                break;
            case Updated:
                NavigationHelper.showAlertDialog(R.string.alert_dispatchedevent_title, R.string.alert_dispatchedevent_message_updated, null);
                break;
            case Removed:
                NavigationHelper.showAlertDialog(R.string.alert_dispatchedevent_title, R.string.alert_dispatchedevent_message_removed, null);
                break;
            case New:
                NavigationHelper.showAlertDialog(R.string.alert_dispatchedevent_title, R.string.alert_dispatchedevent_message_new, onClickListener);
                break;
            case FormSent:
                NavigationHelper.showAlertDialog(R.string.alert_dispatchedevent_formsent_title, R.string.alert_dispatchedevent_formsent_message, null);
                break;
            default:
                break;
        }
    }

    // Push Notification não deve aparecer quando o app está aberto
    // Quando a tela estiver desligada deve acender
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void showPushNotification(ConfigurationHelper.TypeMessage typeMessage, int idTitle, int idMessage, int soundType) {
        // With the app in the foreground, an in-app alert plus a notification beep take the place
        // of the system notification.
        if (SMobileApplication.getAppOpen()) {
            NavigationHelper.showAlert(typeMessage);
            SMobileApplication.playBeep();
        } else {

            Context context = SMobileApplication.getInstance();

            // Stored as the application's pending message type; the acknowledge listener in
            // showAlert later resets it to None.
            SMobileApplication.setTypeMessage(typeMessage);

            Uri soundUri = null;
            // 1 picks the app's new_event sound, 2 the system default notification sound and 3 the
            // app's event_removed sound; any other value leaves soundUri null, so the channel gets
            // no sound.
            switch (soundType) {
                case 1:
                    soundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + R.raw.new_event);
                    break;
                case 2:
                    soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    soundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + R.raw.event_removed);
                    break;
            }

            Intent resultIntent = new Intent(context, MainActivity.class);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for MainActivity on
            // every call and updates it in place.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

            AudioAttributes audioAttributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION).build();

            // Android applies a channel's sound, vibration and lights only when its id is first
            // created. Later calls with the same id keep those settings, so a different soundType
            // does not change the sound once the channel exists.
            NotificationChannel notificationChannel = new NotificationChannel("default_channel_id", "Default Channel", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            notificationChannel.setSound(soundUri, audioAttributes);
            // Times in milliseconds, alternating wait and vibrate: wait 100, vibrate 250, wait
            // 100, vibrate 500.
            notificationChannel.setVibrationPattern(new long[]{100, 250, 100, 500});

            notificationManager.createNotificationChannel(notificationChannel);

            NotificationChannelGroup notificationChannelGroup = new NotificationChannelGroup("default_group_id", "Default Group");

            notificationManager.createNotificationChannelGroup(notificationChannelGroup);

            // The channel id must match the channel created above, or Android 8 and later will not
            // show the notification.
            Notification notification = new Notification.Builder(context).setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(SMobileApplication.getStringResource(idTitle))
                    .setContentText(SMobileApplication.getStringResource(idMessage))
                    .setAutoCancel(true)
                    .setContentIntent(resultPendingIntent)
                    .setChannelId("default_channel_id").build();

            // Fixed id 1, so each new notification replaces the previous one instead of adding
            // another.
            notificationManager.notify(1, notification);

            // Acender tela se for o caso
            PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            boolean isScreenOn;

            // Uses isInteractive on API 20 and later; older releases offer only isScreenOn.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                isScreenOn = pm.isInteractive();
            } else {
                isScreenOn = pm.isScreenOn();
            }

            if (!isScreenOn) {
                // A full wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on, and
                // ON_AFTER_RELEASE keeps it on a little longer after release. Both locks use a
                // 10000 ms timeout, so they release themselves after ten seconds without an
                // explicit release call.
                PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MH24_SCREENLOCK");
                wl.acquire(10000);
                // The partial lock keeps the CPU running for the same ten seconds.
                PowerManager.WakeLock wl_cpu = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,  "MH24_SCREENLOCK");
                wl_cpu.acquire(10000);
            }
        }
    }

    /**
     * Variant without channels: the caller supplies title, text and notification id, and sound,
     * vibration and lights are set on the notification itself through NotificationCompat. It posts
     * whether or not the app is open.
     */
    public static void showPushNotificationOld(int notificationId, CharSequence contentTitle, CharSequence contentText, int soundType) {
        // Falls back to the application context when no activity is current, since the
        // notification only needs a Context.
        Context context = NavigationHelper.getCurrentActivity();
        if (context == null) {
            context = weakActivity != null ? weakActivity.get() : null;
            if (context == null)
                context = SMobileApplication.getInstance();
        }

        Uri sound = null;
        switch (soundType) {
            case 1:
                sound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + R.raw.new_event);
                break;
            case 2:
                sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                sound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + R.raw.event_removed);
                break;
        }

        Intent resultIntent = new Intent(context, MainActivity.class);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The lights call passes 100 as the color int, then 500 ms on and 100 ms off.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setAutoCancel(true)
                .setContentIntent(resultPendingIntent)
                .setVibrate(new long[]{100, 250, 100, 500})
                .setSound(sound)
                .setLights(100, 500, 100);

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The caller's id decides replacement: the same id replaces an earlier notification, while
        // a new id adds another.
        mNotificationManager.notify(notificationId, mBuilder.build());

        // Acender tela se for o caso
        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn;

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            isScreenOn = pm.isInteractive();
        } else {
            isScreenOn = pm.isScreenOn();
        }

        // Same screen wake-up as in showPushNotification; both locks time out after 10000 ms.
        if (isScreenOn == false) {
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MH24_SCREENLOCK");
            wl.acquire(10000);
            PowerManager.WakeLock wl_cpu = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,  "MH24_SCREENLOCK");
            wl_cpu.acquire(10000);
        }
    }
}

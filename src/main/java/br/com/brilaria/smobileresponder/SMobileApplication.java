/*
 * Application subclass that publishes itself and its package info through static getters and
 * listens to every activity's lifecycle to keep NavigationHelper's current activity in step. An
 * activity becomes current on resume and is cleared on stop or destroy, but only if it is still
 * the current one. It also holds two static values that NavigationHelper reads: whether the app is
 * open, and the pending alert type, which defaults to None on first read.
 */
package br.com.brilaria.smobileresponder;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import br.com.brilaria.smobileresponder.manager.NetworkManager;

/**
 * Application principal: guarda a instância, os dados do pacote e acompanha a activity corrente.
 */
public class SMobileApplication extends Application implements
        Application.ActivityLifecycleCallbacks {

    /**
     * Set at the start of onCreate; null before the application is created.
     */
    private static SMobileApplication instance;
    public static SMobileApplication getInstance() {
        return instance;
    }

    /**
     * Filled in onCreate from the package manager; stays null if the lookup fails.
     */
    private static PackageInfo packageInfo;

    public static String getAppName() {
        return packageInfo.packageName;
    }

    public static String getVersionName() {
        return packageInfo.versionName;
    }

    /**
     * Runs the phone-state permission check against the current activity, then reads the telephony
     * device id. Falls back to Secure.ANDROID_ID when that id is null or empty.
     */
    public static String getDeviceImei() {
        PermissionHelper.checkReadPhoneStatusPermission(NavigationHelper.getCurrentActivity());
        TelephonyManager tel = (TelephonyManager) SMobileApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        String imei = tel.getDeviceId();
        if (TextUtils.isEmpty(imei)) {
            imei = Settings.Secure.getString(SMobileApplication.getInstance().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }
        return imei;
    }

    // acesso ao resources
    public static String getStringResource(int id) {
        return SMobileApplication.getInstance().getResources().getString(id);
    }

    public static int getIntegerResource(int id) {
        return SMobileApplication.getInstance().getResources().getInteger(id);
    }

    /**
     * Plays the default notification sound once; any failure, such as no ringtone being available,
     * is only printed.
     */
    public static void playBeep() {
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(SMobileApplication.getInstance(), notification);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        // Assigned before super.onCreate so that static helpers calling getInstance work as early
        // as possible.
        instance = this;
        super.onCreate();

        registerActivityLifecycleCallbacks(this);

        NetworkManager.initialize();

        try {
            // Flag 0 requests only the basic package data, such as name and version name.
            packageInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    public void onActivityDestroyed(Activity activity) {
        clearReferences(activity);
    }

    public void onActivityPaused(Activity activity) {
    }

    /**
     * Each resumed activity becomes the target for navigation, dialogs and notifications.
     */
    public void onActivityResumed(Activity activity) {
        NavigationHelper.setCurrentActivity(activity);
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle state) {
    }

    public void onActivityStarted(Activity activity) {
    }

    public void onActivityStopped(Activity activity) {
        clearReferences(activity);
    }

    /**
     * Clears only when the stopped or destroyed activity is still the current one. Example: going
     * from A to B, B resumes before A stops, so A's stop must not erase B.
     */
    private void clearReferences(Activity activity) {
        Activity currActivity = NavigationHelper.getCurrentActivity();
        if (currActivity != null && currActivity.equals(activity)) {
            NavigationHelper.setCurrentActivity(null);
        }
    }

    // Push Notification não deve aparecer quando o app está aberto
    private static boolean appOpen;

    public static boolean getAppOpen() { return appOpen; }

    public static void setAppOpen(boolean appOpen) { SMobileApplication.appOpen = appOpen; }

    // mensagem de alerta pendente, guardada no Application
    private static ConfigurationHelper.TypeMessage typeMessage;

    /**
     * Defaults lazily to None, so callers never get null.
     */
    public static ConfigurationHelper.TypeMessage getTypeMessage() {
        if (typeMessage == null)
            setTypeMessage(ConfigurationHelper.TypeMessage.None);
        return typeMessage;
    }

    public static void setTypeMessage(ConfigurationHelper.TypeMessage typeMessage) { SMobileApplication.typeMessage = typeMessage; }
}

package br.com.brilaria.smobileresponder;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Each check returns true when the permission is granted; otherwise it asks for it with the request
 * code that the activities' onRequestPermissionsResult read, and returns false. A null activity
 * only checks, and the request always runs on the main thread.
 */
public class PermissionHelper {
    public static final int REQUEST_READ_PHONE_STATE = 100;
    private static final int REQUEST_CAMERA = 101;
    public static final int REQUEST_WRITE_EXTERNAL_STORAGE = 102;
    public static final int REQUEST_ACCESS_FINE_LOCATION = 103;

    public static boolean checkReadPhoneStatusPermission(Activity activity) {
        return checkPermission(activity, Manifest.permission.READ_PHONE_STATE, REQUEST_READ_PHONE_STATE);
    }

    public static boolean checkCameraPermission(Activity activity) {
        return checkPermission(activity, Manifest.permission.CAMERA, REQUEST_CAMERA);
    }

    public static boolean checkWriteExternalStoragePermission(Activity activity) {
        return checkPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_WRITE_EXTERNAL_STORAGE);
    }

    public static boolean checkAccessFineLocationPermission(Activity activity) {
        return checkPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION, REQUEST_ACCESS_FINE_LOCATION);
    }

    private static boolean checkPermission(final Activity activity, final String permission, final int requestCode) {
        if (ContextCompat.checkSelfPermission(SMobileApplication.getInstance(), permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
                }
            });
        }

        return false;
    }
}

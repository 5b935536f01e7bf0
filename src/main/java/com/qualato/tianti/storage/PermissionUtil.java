package com.qualato.tianti.storage;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.qualato.tianti.core.DHTApplication;

/**
 * Runtime permission checks for the app.
 */
public class PermissionUtil {

    public static boolean hasPermission(String permission) {
        // Checked against the application context, so no activity is needed.
        return ContextCompat.checkSelfPermission(DHTApplication.getAppContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Opens this app's settings page, where a refused permission can be granted.
     */
    public static void requestPermission(Activity activity) {
        // Opens the details page of this app only, keyed by its package name; the user grants the
        // permission there by hand.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }
}

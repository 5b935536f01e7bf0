package com.qualato.search.network;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import java.util.List;

/**
 * Finds and starts installed apps by package name.
 */
public class AppLauncher {

    /**
     * The activities that show in the launcher.
     */
    public static List<ResolveInfo> findLaunchableApps(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        return context.getPackageManager().queryIntentActivities(intent, 0);
    }

    /**
     * Starts the given activity of the package, or its launcher activity when className is empty;
     * nothing happens when the package has none.
     */
    public static void launchApp(Context context, String packageName, String className) {
        Intent intent;
        if (TextUtils.isEmpty(className)) {
            // Null when the package has no launcher activity or is not installed; the null check
            // below then skips the start.
            intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        } else {
            intent = new Intent(Intent.ACTION_MAIN);
            // If this class does not exist, startActivity throws ActivityNotFoundException.
            intent.setClassName(packageName, className);
        }
        if (intent != null) {
            // Needed because context may not be an Activity; starting from any other context
            // without this flag throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}

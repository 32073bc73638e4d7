package com.elredex;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The application class that the manifest names.
 */
public class JossApplication extends Application {

    /**
     * @return the app's version name from the {@code PackageManager}, such as "2.3".
     */
    public static String getAppVersionString(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
}

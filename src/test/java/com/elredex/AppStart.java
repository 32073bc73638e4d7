package com.elredex;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.elredex.ui.WebViewActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as the system does: the package manager resolves the intent against the manifest,
 * and Robolectric creates that activity under the manifest's application.
 */
public final class AppStart {
    private AppStart() {}

    /** The launcher's intent for the app. */
    public static Intent launcherIntent() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    public static ActivityController<? extends WebViewActivity> launch() {
        return start(launcherIntent());
    }

    public static ActivityController<? extends WebViewActivity> start(Intent intent) {
        Context app = RuntimeEnvironment.getApplication();
        ResolveInfo resolved = app.getPackageManager().resolveActivity(intent, 0);
        try {
            Class<? extends WebViewActivity> activity =
                    Class.forName(resolved.activityInfo.name).asSubclass(WebViewActivity.class);
            return Robolectric.buildActivity(activity, intent.setClassName(app, resolved.activityInfo.name)).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}

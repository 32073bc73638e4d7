package com.elredex.googleplay;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

/**
 * This class is responsible for determining if the Google Play Services application is available,
 * or prompting the user to install or enable it if it is not.
 */
public class PlayServicesManager {
  /**
   * Request code passed to the error dialog, returned to the activity's result callback after the
   * user acts on it.
   */
  private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
  private static final String TAG = "PlayServices";

  /**
   * Check the device to make sure it has the Google Play Services APK. If not, display a dialog
   * that allows users to download the APK from the Google Play Store or enable it in the device's
   * system settings.
   *
   * @param activity Activity context, needed to show the error dialog
   * @return whether Google Play Services is available
   */
  public static boolean checkPlayServices(Activity activity) {
    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
    // Any result other than success returns false. A recoverable error shows a dialog and keeps
    // the activity open, while any other error finishes it.
    if (resultCode != ConnectionResult.SUCCESS) {
      if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
        GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
                PLAY_SERVICES_RESOLUTION_REQUEST).show();
        Log.i(TAG, "No valid Google Play Services APK found.");
      } else {
        Log.i(TAG, "This device is not supported.");
        // The device cannot run Play Services at all, so the activity is closed.
        activity.finish();
      }
      return false;
    }
    return true;
  }
}

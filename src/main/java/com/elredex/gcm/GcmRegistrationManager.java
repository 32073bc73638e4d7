package com.elredex.gcm;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.webkit.CookieManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.elredex.Config;
import com.elredex.settings.AppSettingsManager;

/** The {@code GcmRegistrationManager} manages the application's Google Cloud Messaging
 * registration.
 */
public class GcmRegistrationManager implements RegistrationCallback {
  /**
   * Passed to GoogleCloudMessaging.register as the sender ID.
   */
  static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
  static final String TAG = "GCM";

  private GoogleCloudMessaging gcm;
  private AppSettingsManager settingsManager;
  private Context applicationContext;

  /**
   * Registers the application for push notifications, sends the Google Cloud Messaging
   * registration to the server.
   */
  public void registerForGCM(Context context, AppSettingsManager settingsManager) {
    gcm = GoogleCloudMessaging.getInstance(context);
    this.settingsManager = settingsManager;

    // The application context is kept because registeredWithId runs later, after the calling
    // activity may be gone.
    applicationContext = context.getApplicationContext();
    String regid = getRegistrationId(applicationContext);

    // An empty ID means none is stored, or it was stored under another version code. A fresh
    // registration then sends, stores and sets the cookie in registeredWithId.
    if (regid.isEmpty()) {
      registerInBackground();
    } else {
      Log.i(TAG, "Existing GCM registration ID found: " + regid);
      // A known ID is sent to the server and set as a cookie on every call, but it is not stored
      // again.
      new PushTokenSenderTask(applicationContext).execute(regid);
      setRegistrationTokenCookie(regid);
    }
  }

  private String getRegistrationId(Context context) {
    String registrationId;
    // Any change in version code, up or down, discards the stored ID. For example, an ID
    // registered at 12 is dropped at 13.
    if (appWasUpdatedSinceGcmRegistration(context)) {
      Log.i(TAG, "App version changed.");
      registrationId = "";
    } else {
      // Registration ID won't change unless app version changes.
      registrationId = settingsManager.getGcmRegistrationId();

      if (registrationId.isEmpty()) {
        Log.i(TAG, "Registration not found.");
      }
    }
    return registrationId;
  }

  private boolean appWasUpdatedSinceGcmRegistration(Context context) {
      int registeredVersion = settingsManager.getRegisteredAppVersion();
      int currentVersion = getAppVersion(context);
      return registeredVersion != currentVersion;
  }

  /**
   * @return Application's version code from the {@code PackageManager}.
   */
  private static int getAppVersion(Context context) {
      try {
          PackageInfo packageInfo = context.getPackageManager()
                  .getPackageInfo(context.getPackageName(), 0);
          return packageInfo.versionCode;
      } catch (PackageManager.NameNotFoundException e) {
          // should never happen
          throw new RuntimeException("Could not get package name: " + e);
      }
  }

  /**
   * Registers the application with GCM servers asynchronously.
   * <p>
   * Stores the registration ID and the app versionCode in the application's
   * settings.
   */
  private void registerInBackground() {
    new PushRegistrationTask(gcm, this).execute();
  }

  /**
   * Stores the registration ID and the app versionCode in the application's
   * settings.
   *
   * @param context application's context.
   * @param regId registration ID
   */
  private void storeRegistrationId(Context context, String regId) {
    int appVersion = getAppVersion(context);
    Log.i(TAG, "Saving regId on app version " + appVersion);
    // The ID and version code are written together, so the next check compares against the version
    // the ID was obtained on.
    settingsManager.setGcmRegistrationId(regId);
    settingsManager.setRegisteredAppVersion(appVersion);
  }

  /**
   * Runs on the main thread from onPostExecute. A null ID means register() threw an IOException.
   */
  @Override public void registeredWithId(String registrationId) {
    // Registration failed; nothing to send or store.
    if (registrationId == null) {
      return;
    }
    new PushTokenSenderTask(applicationContext).execute(registrationId);
    storeRegistrationId(applicationContext, registrationId);
    setRegistrationTokenCookie(registrationId);
  }

  private void setRegistrationTokenCookie(String registrationId) {
    // The same cookie is set for both base URLs, so pages on either host carry the token.
    CookieManager.getInstance().setCookie(Config.BASE_URL, "WFDeviceGCMPushToken=" + registrationId + "; Secure; Version=1");
    CookieManager.getInstance().setCookie(Config.BASE_URL_SECURE, "WFDeviceGCMPushToken=" + registrationId + "; Secure; Version=1");
  }



}

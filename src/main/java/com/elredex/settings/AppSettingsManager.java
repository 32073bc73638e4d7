/*
 * Keeps app-wide values in the private "appPrefs" SharedPreferences: the GCM registration id, the
 * app version it was registered for, a device id and the last notification id. Every write uses
 * apply(), which updates the in-memory values at once and saves to disk in the background. A new
 * instance in the same process therefore reads what another instance just set.
 */
package com.elredex.settings;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class AppSettingsManager {
    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "app_version";
    private static final String PROPERTY_WF_DEVICE_ID = "wf_device_id";
    private static final String PROPERTY_NOTIFICATION_ID = "notification_id";

    private final SharedPreferences prefs;

    public AppSettingsManager(Context applicationContext) {
        prefs = applicationContext.getSharedPreferences("appPrefs", Context.MODE_PRIVATE);
    }

    public String getGcmRegistrationId() {
        return prefs.getString(PROPERTY_REG_ID, "");
    }

    public void setGcmRegistrationId(String registrationId) {
        prefs.edit().putString(PROPERTY_REG_ID, registrationId).apply();
    }

    public int getRegisteredAppVersion() {
        // Integer.MIN_VALUE is returned when no version has been stored.
        return prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
    }

    public void setRegisteredAppVersion(int version) {
        prefs.edit().putInt(PROPERTY_APP_VERSION, version).apply();
    }

    /**
     * Created on the first call as a random UUID and saved, so later calls return the same string
     * until the preferences are cleared.
     */
    public String getWFDeviceId() {
        String uuidStr = prefs.getString(PROPERTY_WF_DEVICE_ID, "");
        if (uuidStr.isEmpty()) {
            uuidStr = generateNewDeviceId();
            prefs.edit().putString(PROPERTY_WF_DEVICE_ID, uuidStr).apply();
        }
        return uuidStr;
    }

    private String generateNewDeviceId() {
        return UUID.randomUUID().toString();
    }

    public int getLastNotificationId() {
        // Defaults to 0 before any notification, which makes the first notification id (0+1)%5+1 =
        // 2.
        return prefs.getInt(PROPERTY_NOTIFICATION_ID, 0);
    }

    public void setLastNotificationId(int id) {
        prefs.edit().putInt(PROPERTY_NOTIFICATION_ID, id).apply();
    }
}

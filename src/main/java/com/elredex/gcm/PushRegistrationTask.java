/*
 * Requests a GCM registration ID off the main thread using the shared sender ID. It then hands the
 * result to a RegistrationCallback on the main thread; the result is null if registration threw an
 * IOException.
 */
package com.elredex.gcm;

import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

final class PushRegistrationTask extends AsyncTask<Void, Void, String> {

	private final GoogleCloudMessaging gcm;
	private final RegistrationCallback callback;

    PushRegistrationTask(GoogleCloudMessaging gcm, RegistrationCallback callback) {
        this.gcm = gcm;
        this.callback = callback;
    }

    @Override
    protected String doInBackground(Void... params) {

        // Stays null if register throws, so onPostExecute passes null to the callback, which
        // GcmRegistrationManager treats as a failed registration.
        String registrationId = null;
        try {
            registrationId = gcm.register(GcmRegistrationManager.SENDER_ID);
            Log.i(GcmRegistrationManager.TAG, "Device registered, registration ID=" + registrationId);
        } catch (IOException ex) {
            Log.e(GcmRegistrationManager.TAG, "Error :" + ex.getMessage());
        }
        return registrationId;
    }

    @Override
    protected void onPostExecute(String registrationId) {
        callback.registeredWithId(registrationId);
    }
}

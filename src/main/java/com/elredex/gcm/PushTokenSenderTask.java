/*
 * Posts a device's GCM token to the shop server in the background. doInBackground opens a
 * connection to a fixed HTTPS URL and builds a JSON body that wraps the token in a single
 * registerPushToken action. writeRequestToConnection then streams that body, logs the response
 * code and closes the stream and connection. The token is the first execute argument, and the
 * task's result is always null.
 */
package com.elredex.gcm;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.elredex.JossApplication;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PushTokenSenderTask extends AsyncTask<String, Void, String> {
	private static final String TAG = "PushTokenSenderTask";
    private final Context appContext;

    public PushTokenSenderTask(Context applicationContext) {
        appContext = applicationContext;
    }

    @Override
    protected String doInBackground(String... params) {

        HttpURLConnection urlConnection;
        try {
            // A failure to open the connection is rethrown unchecked instead of being logged like
            // the JSON and write errors below.
            urlConnection = makeConnection();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        urlConnection.setDoOutput(true);
        // A chunk length of 0 selects the default chunk size, so the body is streamed without a
        // fixed Content-Length.
        urlConnection.setChunkedStreamingMode(0);
        JSONObject request;
        try {
            // Only the first argument is read, so calling execute with no arguments would make
            // params[0] throw.
            request = requestObject(params[0]);
        } catch (JSONException e) {
            Log.e(TAG, "Error registering for push: ", e);
            return null;
        }

        writeRequestToConnection(request, urlConnection);
        return null;
    }

    private void writeRequestToConnection(JSONObject request, HttpURLConnection urlConnection) {
        OutputStreamWriter out = null;
        try {
            out = new OutputStreamWriter(
                    urlConnection.getOutputStream());
            out.write(request.toString());
            out.flush();
            // getResponseCode completes the request and reads the status; the value is only
            // logged, never checked.
            Log.d(TAG, "Response code for push token request: " + urlConnection.getResponseCode());
        } catch (IOException e) {
            Log.e(TAG, "Error registering for push: ", e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.d(TAG, "Could not close push regsitration stream.", e);
                }
            }
            // Runs even when writing fails, so the connection is released on every path through
            // this method.
            urlConnection.disconnect();
        }
    }

    /**
     * Builds {"Actions":[{"params":{...},"name":"registerPushToken","id":"registerPushToken"}]}, a
     * single action whose params come from registerTokenParams.
     */
    private JSONObject requestObject(String token) throws JSONException {
        JSONObject action = new JSONObject();
        action.put("params", registerTokenParams(token));
        action.put("name", "registerPushToken");
        action.put("id", "registerPushToken");
        JSONArray actionsArray = new JSONArray();
        actionsArray.put(action);
        JSONObject pushTokenRequest = new JSONObject();
        pushTokenRequest.put("Actions", actionsArray);
        return pushTokenRequest;
    }

    private JSONObject registerTokenParams(String token) throws JSONException {
        JSONObject params = new JSONObject();
        params.put("deviceToken", token);
        params.put("modelName", Build.MODEL);
        params.put("osVersion", Build.VERSION.RELEASE);
        params.put("appVersion", JossApplication.getAppVersionString(appContext));
        params.put("platform", "android");
        return params;
    }

    private HttpURLConnection makeConnection() throws IOException {
        return (HttpURLConnection) url().openConnection();
    }

    private URL url() {
        try {
            return new URL("https://www.shopfront.example/mobile/gcmreg2.php");
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }
}

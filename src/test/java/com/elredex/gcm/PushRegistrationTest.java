/*
 * Checks when a finished page load makes the app register for GCM and what follows. The id is
 * stored in AppSettingsManager with the app's version code, sent to PushTokenServer, and set as a
 * cookie on both base URLs. One server runs for the whole class, and its list of registrations is
 * cleared before each test. Play Services availability is fixed per test through the static result
 * of DevicePlayServices. finishPage drives the activity's WebViewClient callbacks and idles the
 * main looper, where the background registration's result lands.
 */
package com.elredex.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.elredex.AppStart;
import com.elredex.Config;
import com.elredex.R;
import com.elredex.settings.AppSettingsManager;
import com.elredex.ui.WebViewActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import pushserver.PushTokenServer;

/**
 * Pages finish loading through the activity's own WebViewClient, on a device whose Play Services
 * answer as {@link DevicePlayServices} says; the app's push-token host reaches the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@org.robolectric.annotation.Config(shadows = PushRegistrationTest.DevicePlayServices.class)
public class PushRegistrationTest {

    /** Stands in for the device's Play Services APK. */
    @Implements(GooglePlayServicesUtil.class)
    public static class DevicePlayServices {
        /**
         * Static so that the static shadow method can read it. setUp resets it to SUCCESS, since a
         * value set by one test would otherwise carry over to the next.
         */
        static int result;

        /**
         * Replaces the library's availability check for every call from the app and returns
         * whatever the current test set.
         */
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context) {
            return result;
        }
    }

    private static PushTokenServer server;
    private AppSettingsManager settings;

    @BeforeClass
    public static void startServer() throws Exception {
        // Listens on port 443, the HTTPS default, and reads the key store path from the
        // javax.net.ssl.trustStore system property, the same file the JVM uses as its trust store.
        server = PushTokenServer.start(443, System.getProperty("javax.net.ssl.trustStore"), "changeit".toCharArray());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        // The server's list outlives each test, so it is cleared here; index 0 is then the current
        // test's first registration.
        server.registrations.clear();
        DevicePlayServices.result = ConnectionResult.SUCCESS;
        // The app's background tasks run in order on the calling thread; their results still wait
        // for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Reads the same preferences the app writes, so the assertions see what registration
        // stored.
        settings = new AppSettingsManager(RuntimeEnvironment.getApplication());
    }

    /**
     * performSuccessfulPageLoadClientCallbacks makes later loadUrl calls fire the client's page
     * callbacks, so loading the URL runs onPageFinished as a real load would; idling the main
     * looper then delivers the background task's result.
     */
    private static WebViewActivity finishPage(WebViewActivity activity, String url) {
        WebView webView = activity.findViewById(R.id.webview);
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        webView.loadUrl(url);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Returns null when no cookie is set for the URL, which the negative tests check for.
     */
    private static String pushCookie(String url) {
        return CookieManager.getInstance().getCookie(url);
    }

    @Test
    public void loggedInPageRegistersStoresSendsAndSetsTheCookie() throws Exception {
        // The test expects finishing this account page on the shop host to start registration.
        finishPage(AppStart.launch().get(), "https://www.shop.example/account");

        String id = settings.getGcmRegistrationId();
        assertFalse(id.isEmpty());
        // 1 is the version code of the app under test; its version name "1.0" is the appVersion
        // sent below.
        assertEquals(1, settings.getRegisteredAppVersion());
        assertEquals(1, server.registrations.size());
        JSONObject sent = server.registrations.get(0);
        assertEquals(id, sent.getString("deviceToken"));
        assertEquals(Build.MODEL, sent.getString("modelName"));
        assertEquals(Build.VERSION.RELEASE, sent.getString("osVersion"));
        assertEquals("1.0", sent.getString("appVersion"));
        assertEquals("android", sent.getString("platform"));
        // The cookie name is fixed, and both the plain and the secure base URL get the same value.
        assertEquals("WFDeviceGCMPushToken=" + id, pushCookie(Config.BASE_URL));
        assertEquals("WFDeviceGCMPushToken=" + id, pushCookie(Config.BASE_URL_SECURE));
    }

    @Test
    public void storedIdIsSentAgainAtItsVersionCodeAndReplacedAtAnother() throws Exception {
        // A stored id whose version matches the current code, 1, is reused and sent again instead
        // of being replaced.
        settings.setGcmRegistrationId("stored-id");
        settings.setRegisteredAppVersion(1);
        WebViewActivity activity = finishPage(AppStart.launch().get(), "https://www.shop.example/account");
        assertEquals("stored-id", settings.getGcmRegistrationId());
        assertEquals("stored-id", server.registrations.get(0).getString("deviceToken"));
        assertEquals("WFDeviceGCMPushToken=stored-id", pushCookie(Config.BASE_URL_SECURE));

        // Version 0 makes the stored id stale, so the next finished page registers again and
        // stores the new id at version 1.
        settings.setRegisteredAppVersion(0);
        finishPage(activity, "https://www.shop.example/basket");
        String id = settings.getGcmRegistrationId();
        assertNotEquals("stored-id", id);
        assertEquals(1, settings.getRegisteredAppVersion());
        // Index 1 because the reused id was sent first, at index 0.
        assertEquals(id, server.registrations.get(1).getString("deviceToken"));
    }

    @Test
    public void nothingHappensBeforeAnyPageOrOnTheLoginPage() {
        // Page callbacks are only switched on by finishPage, so the launch's own load finishes no
        // page and registers nothing.
        WebViewActivity activity = AppStart.launch().get();
        assertEquals("", settings.getGcmRegistrationId());

        // The login page on the secure host must not register, even with a query string.
        finishPage(activity, "https://secure.shop.example/login.php?from=account");
        assertEquals("", settings.getGcmRegistrationId());
        assertTrue(server.registrations.isEmpty());
        assertNull(pushCookie(Config.BASE_URL));
    }

    @Test
    public void failedRegistrationStoresSendsAndSetsNothing() {
        WebViewActivity activity = AppStart.launch().get();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the registration call throws an IOException; the test expects
        // that failure to leave no id, no server entry and no cookie.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        finishPage(activity, "https://www.shop.example/account");
        assertEquals("", settings.getGcmRegistrationId());
        assertTrue(server.registrations.isEmpty());
        assertNull(pushCookie(Config.BASE_URL));
    }

    @Test
    public void unrecoverablePlayServicesErrorFinishesTheActivity() {
        // INTERNAL_ERROR is not a user-recoverable result, and the test expects the activity to
        // finish instead of showing a dialog.
        DevicePlayServices.result = ConnectionResult.INTERNAL_ERROR;
        WebViewActivity activity = finishPage(AppStart.launch().get(), "https://www.shop.example/account");
        assertTrue(activity.isFinishing());
        assertEquals("", settings.getGcmRegistrationId());
    }
}

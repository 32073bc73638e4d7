/*
 * Drives WebViewActivity through AppStart and checks its behaviour from outside. The checks cover
 * the page loaded on launch and from view intents, the retry screen when offline, the device
 * cookie and WebView settings, and which links the WebViewClient keeps. They also cover the
 * options menu, back navigation and the Play Services check. Each test launches its own activity
 * and reads state back through Robolectric shadows of the WebView, activity, connectivity and
 * dialogs. URLs are compared as exact strings, so a trailing slash or a different scheme counts as
 * a different page.
 */
package com.elredex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.internal.view.menu.MenuBuilder;
import com.android.internal.view.menu.MenuItemImpl;
import com.elredex.AppStart;
import com.elredex.R;
import com.elredex.settings.AppSettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    /**
     * No trailing slash, because the assertions compare exact strings with what the app loads.
     */
    private static final String HOME = "https://www.shop.example";
    private static final String BASKET = "https://secure.shop.example/v/checkout/basket/show";

    /**
     * Looks the WebView up again on each call, so the helper works on whichever activity a test
     * holds.
     */
    private static WebView webViewOf(WebViewActivity activity) {
        return activity.findViewById(R.id.webview);
    }

    /** Keeps what the app last asked of remote WebView debugging. */
    @Implements(WebView.class)
    public static class DebuggingWebView extends ShadowWebView {
        /**
         * Boxed, so that null (the app never made the call) can be told apart from an explicit
         * false.
         */
        static Boolean debugging;

        /**
         * Static like the framework method it shadows, so the call lands here; only the test that
         * installs this shadow reads the value.
         */
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }
    }

    /**
     * Launching loads the home page over the splash background, with the progress view hidden, and
     * sets up the device id cookie.
     */
    @Test
    @Config(shadows = DebuggingWebView.class)
    public void launchLoadsTheHomePageWithDeviceCookieAndSettings() {
        WebViewActivity activity = AppStart.launch().get();
        WebView webView = webViewOf(activity);

        assertEquals(HOME, webView.getUrl());
        assertEquals(R.drawable.splash,
                shadowOf(activity.findViewById(R.id.webroot).getBackground()).getCreatedFromResId());
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());

        Context app = RuntimeEnvironment.getApplication();
        // The id is read through the app's settings class and must also be among the raw values of
        // the appPrefs preferences file.
        String deviceId = new AppSettingsManager(app).getWFDeviceId();
        assertTrue(app.getSharedPreferences("appPrefs", Context.MODE_PRIVATE).getAll().containsValue(deviceId));
        assertEquals("WFDeviceID=" + deviceId, CookieManager.getInstance().getCookie(HOME));
        // Both shop hosts get the same WFDeviceID cookie.
        assertEquals("WFDeviceID=" + deviceId, CookieManager.getInstance().getCookie("https://secure.shop.example"));

        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
        // A fresh WebView gives the platform's default agent, so the test checks only that the app
        // appends its own token with version name 1.0.
        String platformAgent = new WebView(app).getSettings().getUserAgentString();
        assertEquals(platformAgent + " ShopfrontWrapperApp/1.0", settings.getUserAgentString());
        // The manifest doesn't make the app debuggable, so remote WebView debugging stays off.
        assertEquals(Boolean.FALSE, DebuggingWebView.debugging);
    }

    @Test
    public void offlineShowsRetryWhichLoadsOnlyOnceTheNetworkIsBack() {
        ConnectivityManager connectivity = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager network = shadowOf(connectivity);
        // The online network info is saved before it is cleared, so the test can restore the same
        // connection later.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        network.setActiveNetworkInfo(null);

        WebViewActivity activity = AppStart.launch().get();
        View noConnectivity = activity.findViewById(R.id.noConnectivityInfoLayout);
        View retry = activity.findViewById(R.id.noConnectivityRetry);
        assertEquals(View.VISIBLE, noConnectivity.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
        // Offline, nothing is loaded at all, so the URL is null rather than the home page.
        assertNull(webViewOf(activity).getUrl());

        // A retry while still offline keeps the message shown and still loads nothing.
        retry.performClick();
        assertEquals(View.VISIBLE, noConnectivity.getVisibility());
        assertNull(webViewOf(activity).getUrl());

        network.setActiveNetworkInfo(online);
        // Only once a network is active does retry hide the message and load home.
        retry.performClick();
        assertEquals(View.GONE, noConnectivity.getVisibility());
        assertEquals(HOME, webViewOf(activity).getUrl());
    }

    @Test
    public void viewIntentLoadsShopLinksAndTheHomePageForAnyOther() {
        String shopLink = "https://secure.shop.example/p/123";
        // A view intent for an https link on a shop host opens that link.
        ActivityController<? extends WebViewActivity> running = AppStart.start(view(shopLink));
        assertEquals(shopLink, webViewOf(running.get()).getUrl());
        // A link handed to the running activity loads too.
        String nextLink = "https://www.shop.example/p/456";
        // newIntent on the same controller delivers the second link to the running activity.
        running.newIntent(view(nextLink));
        assertEquals(nextLink, webViewOf(running.get()).getUrl());

        // Setting the launcher's class explicitly makes resolution in AppStart.start pick that
        // activity even for URLs that the app's intent filters may not match.
        String launcher = AppStart.launcherIntent().getComponent().getClassName();
        // http on the shop host and https on another host both fall back to the home page.
        for (String other : new String[] {"http://www.shop.example/p/123", "https://elsewhere.example/p/123"}) {
            Intent intent = view(other).setClassName(RuntimeEnvironment.getApplication(), launcher);
            assertEquals(HOME, webViewOf(AppStart.start(intent).get()).getUrl());
        }
    }

    private static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    @Test
    public void shopLinksStayInTheWebViewAndOthersOpenInTheBrowser() {
        WebViewActivity activity = AppStart.launch().get();
        WebView webView = webViewOf(activity);
        // The client is taken from the WebView's shadow, so the test calls the app's own
        // shouldOverrideUrlLoading.
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // false means the WebView loads the URL itself, and no activity is started.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://secure.shop.example/account"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A desktop_site=1 link, plain http on the shop host and a foreign host each return true
        // and are handed to an ACTION_VIEW intent with the same URL.
        for (String url : new String[] {"https://www.shop.example/p/1?desktop_site=1",
                "http://www.shop.example/p/1", "https://elsewhere.example/"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, url));
            Intent browser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(url, browser.getDataString());
        }
        // None of the overrides changed the WebView's page.
        assertEquals(HOME, webView.getUrl());
    }

    @Test
    public void bagItemAndHomeLoadTheirPagesUnlessAlreadyShown() {
        WebViewActivity activity = AppStart.launch().get();
        WebView webView = webViewOf(activity);
        // A MenuBuilder gives the activity a real menu to fill, so item 0 is the bag item the
        // activity adds.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);

        MenuItemImpl bag = (MenuItemImpl) menu.getItem(0);
        assertEquals("View your bag", bag.getTitle().toString());
        assertEquals(R.drawable.bag_outline, shadowOf(bag.getIcon()).getCreatedFromResId());
        // requiresActionButton shows that the bag item is meant to sit in the action bar rather
        // than the overflow.
        assertTrue(bag.requiresActionButton());

        // The last loaded URL changes only when a choice loads its page.
        ShadowWebView shown = shadowOf(webView);
        // Home is added by hand with android.R.id.home, the id that the action bar's home button
        // sends.
        MenuItem home = menu.add(0, android.R.id.home, 0, "Home");
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, bag);
        assertEquals(BASKET, shown.getLastLoadedUrl());
        // With HOME as the current history entry, Home is already shown and loads nothing.
        shown.pushEntryToHistory(HOME);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, home);
        assertEquals(BASKET, shown.getLastLoadedUrl());
        // With BASKET current, Home loads HOME.
        shown.pushEntryToHistory(BASKET);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, home);
        assertEquals(HOME, shown.getLastLoadedUrl());
        // With BASKET current again, the bag choice loads nothing, so HOME stays the last loaded
        // URL.
        shown.pushEntryToHistory(BASKET);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, bag);
        assertEquals(HOME, shown.getLastLoadedUrl());
    }

    @Test
    public void backWalksTheHistoryThenLeaves() {
        WebViewActivity activity = AppStart.launch().get();
        WebView webView = webViewOf(activity);
        // There are two history entries: the first back goes to HOME, and the second has no
        // earlier page, so it finishes the activity.
        shadowOf(webView).pushEntryToHistory(HOME);
        shadowOf(webView).pushEntryToHistory(BASKET);

        activity.onBackPressed();
        assertEquals(HOME, webView.getUrl());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutPlayServicesTheLibraryDialogShowsAndNothingRegisters() {
        WebViewActivity activity = AppStart.launch().get();
        WebView webView = webViewOf(activity);
        // No shadow sets the Play Services result here; the test expects the library's error
        // dialog, no stored id and an activity that keeps running.
        webView.loadUrl("https://www.shop.example/account");
        // onPageFinished is called directly on the app's client, then the main looper is idled so
        // the posted work and the dialog appear.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://www.shop.example/account");
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Get Google Play services", shadowOf(dialog).getTitle().toString());
        assertEquals("", new AppSettingsManager(activity).getGcmRegistrationId());
        assertFalse(activity.isFinishing());
    }
}

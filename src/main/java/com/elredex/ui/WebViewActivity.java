/*
 * Shows the shop site in one WebView, with native parts around it: a bag button and a home button
 * in the action bar, back navigation through the page history, and a no-connectivity panel with a
 * retry button. onCreate reads settings, cancels the notification that launched it, sets cookies,
 * wires the views and the JMWebViewClient, then loads a shop URL carried in the launch intent or
 * the home page. Later intents, such as a notification tapped while the activity runs, arrive
 * through onNewIntent and are handled the same way. GCM registration is tried on create and after
 * every finished page, but only once the WebView shows a page other than the login page.
 */
package com.elredex.ui;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.elredex.Config;
import com.elredex.R;
import com.elredex.gcm.GcmRegistrationManager;
import com.elredex.googleplay.PlayServicesManager;
import com.elredex.notifications.AppNotificationHandler;
import com.elredex.settings.AppSettingsManager;

import java.util.Locale;

@SuppressLint("SetJavaScriptEnabled")
public class WebViewActivity extends FragmentActivity  {
    private static final int BAG_MENU_ID = 1;

    /**
     * Always false here, so the client lets shop links load in this same WebView instead of
     * starting another activity.
     */
    private final boolean newActivityForLinks;
    private final GcmRegistrationManager gcmManager;
    private AppSettingsManager settings;

    public WebViewActivity() {
        newActivityForLinks = false;
        gcmManager = new GcmRegistrationManager();
    }

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setWebContentsDebuggingEnabled exists only from API 19, hence the version check and the
        // NewApi suppression.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote WebView debugging only in debuggable builds.
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }

        // Must be set before registerForGcmIfNeeded and setDeviceIdCookie, which both read it.
        settings = new AppSettingsManager(getApplicationContext());

        // The layout has to be set before any of the findViewById helpers below run, or they get
        // null views.
        setContentView(R.layout.activity_webview);
        setBackgroundResource(R.drawable.background);
        // Before the first load the WebView has no URL, so isLoggedIn is false here and
        // registration waits for pageFinished.
        registerForGcmIfNeeded();
        // With no extra the id is -1, which sendNotification never posts, so nothing is cancelled.
        cancelNotificationIfNeeded(getIntent());
        // Cookies are set before the first load, so the first request to either shop host already
        // carries them.
        setDeviceIdCookie();
        setServerNameIfNeeded();
        configureHomeButton();
        configureRetryConnectionButton();
        configureWebView();

        if (!isConnected()) {
            showNoConnectivityUi();
        } else {
            loadCurrentWebPage();
        }
    }

    private void setServerNameIfNeeded() {
        // Runs only for a non-production base URL with a server name; for SERVER_NAME "a" the
        // cookie is "server=a", set together with the platform cookie on both hosts.
        if (!Config.BASE_URL.equals(Config.BASE_URL_PRODUCTION) && !Config.SERVER_NAME.isEmpty()) {
            String serverCookie = String.format(Locale.US, "server=%s", Config.SERVER_NAME);
            CookieManager.getInstance().setCookie("https://www.shop.example", "platform=ST4");
            CookieManager.getInstance().setCookie("https://www.shop.example", serverCookie);
            CookieManager.getInstance().setCookie("https://secure.shop.example", "platform=ST4");
            CookieManager.getInstance().setCookie("https://secure.shop.example", serverCookie);
        }
    }

    private void setDeviceIdCookie() {
        // The Secure attribute limits the device id cookie to https requests.
        String deviceIdCookie = String.format(Locale.US, "WFDeviceID=%s; Secure; Version=1", settings.getWFDeviceId());
        CookieManager.getInstance().setCookie("https://www.shop.example", deviceIdCookie);
        CookieManager.getInstance().setCookie("https://secure.shop.example", deviceIdCookie);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come first because loadDefaultWebpage reads getIntent(); without it the
        // URL from the original launch intent would load.
        setIntent(intent);
        cancelNotificationIfNeeded(intent);
        loadDefaultWebpage();
    }

    private void cancelNotificationIfNeeded(Intent intent) {
        int notificationId = intent.getIntExtra(AppNotificationHandler.NOTIFICATION_ID, -1);
        NotificationManager manager = AppNotificationHandler.getNotificationManager(this);
        manager.cancel(notificationId);
    }

    /**
     * Unlike loadCurrentWebPage, this always loads a page, the intent's shop URL or the home page,
     * and never reloads.
     */
    private void loadDefaultWebpage() {
        if (intentHasUrl()) {
            getWebView().loadUrl(getIntent().getData().toString());
        } else {
            getWebView().loadUrl("https://www.shop.example");
        }
    }

    private boolean intentHasUrl() {
        // Only an https URL on one of the two shop hosts counts; any other data URI is ignored.
        return getIntent() != null && getIntent().getData() != null && isShopUrl(getIntent().getData());
    }

    private static boolean isShopUrl(Uri uri) {
        String host = uri.getHost();
        return "https".equalsIgnoreCase(uri.getScheme())
                && ("www.shop.example".equalsIgnoreCase(host) || "secure.shop.example".equalsIgnoreCase(host));
    }

    private void registerForGcmIfNeeded() {
        if (isLoggedIn() && PlayServicesManager.checkPlayServices(this)) {
            gcmManager.registerForGCM(this, settings);
        }
    }

    private boolean isLoggedIn() {
        // Any loaded URL counts as logged in unless it contains "login.php", so a URL such as
        // ".../login.php?next=x" does not.
        return  getWebView().getUrl() != null && !getWebView().getUrl().contains("login.php");
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first and leaves the activity only when there is no
        // history left.
        if (!getWebView().canGoBack()) {
            super.onBackPressed();
        } else {
            getWebView().goBack();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        addBagMenuItem(menu);
        return true;
    }

    private void addBagMenuItem(Menu menu) {
        MenuItem item = menu.add(Menu.NONE, BAG_MENU_ID, Menu.NONE, "View your bag");
        item.setIcon(R.drawable.bag_outline);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == BAG_MENU_ID) {
            loadUrlIfNeeded(checkoutUrl());
        } else if(item.getItemId() == android.R.id.home) {
            loadUrlIfNeeded("https://www.shop.example");
        }
        // Handled items still fall through to super, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    private String checkoutUrl() {
        return "https://secure.shop.example/v/checkout/basket/show";
    }

    private void loadUrlIfNeeded(String url) {
        WebView webview = getWebView();
        // The comparison is an exact string match, so a trailing slash or an extra query string
        // makes the URL load again.
        if (webview.getUrl() == null || !webview.getUrl().equals(url)) {
            webview.loadUrl(url);
        }
    }

    private void configureHomeButton() {
        final ActionBar bar = getActionBar();
        if (bar != null) {
            bar.setHomeButtonEnabled(true);
        }
    }

    private void configureRetryConnectionButton() {
        View button = findViewById(R.id.noConnectivityRetry);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While still offline the click does nothing and the panel stays visible.
                if (isConnected()) {
                    hideNoConnectivityUi();
                    loadCurrentWebPage();
                }
            }
        });
    }

    private boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as connected.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    private void loadCurrentWebPage() {
        final WebView view = getWebView();
        // An intent URL is loaded as given. Otherwise the progress bar is hidden, the splash shows
        // behind the transparent WebView, and a page already shown is reloaded rather than
        // replaced by the home page.
        if (intentHasUrl()) {
            view.loadUrl(getIntent().getData().toString());
        } else {
            getProgressView().setVisibility(View.GONE);
            setBackgroundResource(R.drawable.splash);
            if (view.getUrl() == null) {
                view.loadUrl("https://www.shop.example");
            } else {
                view.reload();
            }
        }
    }

    private void showNoConnectivityUi() {
        getProgressView().setVisibility(View.GONE);
        getNoConnectivityLayout().setVisibility(View.VISIBLE);
    }

    private void hideNoConnectivityUi() {
        getProgressView().setVisibility(View.VISIBLE);
        getNoConnectivityLayout().setVisibility(View.GONE);
    }

    private void configureWebView() {
        final WebView view = getWebView();
        view.setWebViewClient(makeWebViewClient());
        // Transparent so the webroot background, the background or splash drawable, shows through
        // until a page draws.
        view.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        view.setDrawingCacheEnabled(false);
        WebSettings webSettings = view.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // LOAD_NO_CACHE makes every load come from the network.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setUserAgentString(getUserAgent(webSettings.getUserAgentString()));
    }

    private WebView getWebView() {
        return findViewById(R.id.webview);
    }

    private ProgressBar getProgressView() {
        return findViewById(R.id.progress);
    }

    private View getNoConnectivityLayout() {
        return findViewById(R.id.noConnectivityInfoLayout);
    }

    private JMWebViewClient makeWebViewClient() {
        JMWebViewClient client = new JMWebViewClient(this);
        client.setLaunchesNewActivityForLinks(newActivityForLinks);
        return client;
    }

    private void setBackgroundResource(int resource) {
        FrameLayout layout = findViewById(R.id.webroot);
        layout.setBackgroundResource(resource);
    }

    public void loadUrlInNewActivity(String url) {
        // Starts another instance of this class with the URL as intent data, which that instance
        // then loads through intentHasUrl.
        Intent intent = new Intent(getApplicationContext(), getClass());
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    public void loadUrlInExternalBrowser(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    public void pageFinished(WebView view, String url) {
        // Called from JMWebViewClient.onPageFinished, so registration is retried after every page
        // load.
        registerForGcmIfNeeded();
    }

    private String getUserAgent(String existingUserAgent) {
        // Appends Config.userAgent to the WebView's default agent, separated by one space.
        return existingUserAgent + " " + Config.userAgent(this);
    }

}

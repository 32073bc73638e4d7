/*
 * Decides where links clicked in the activity's WebView go, and reports each finished page back to
 * the activity.
 */
package com.elredex.ui;

import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class JMWebViewClient extends WebViewClient {
    private final WebViewActivity webViewActivity;
    private boolean launchesNewActivityForLinks;

    public JMWebViewClient(WebViewActivity webViewActivity) {
        this.webViewActivity = webViewActivity;
        launchesNewActivityForLinks = false;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean hasOverriden = true;
        if (!url.contains("desktop_site=1") && isShopUrl(url)) {
            if (launchesNewActivityForLinks) {
                webViewActivity.loadUrlInNewActivity(url);
            } else {
                hasOverriden = false;
            }
        } else {
            webViewActivity.loadUrlInExternalBrowser(url);
        }
        return hasOverriden;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        webViewActivity.pageFinished(view, url);
    }

    public void setLaunchesNewActivityForLinks(boolean launchesNewActivityForLinks) {
        this.launchesNewActivityForLinks = launchesNewActivityForLinks;
    }

    private static boolean isShopUrl(String url) {
        // A URL with no host gives null, which matches neither host, so it counts as external.
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        return "https".equalsIgnoreCase(uri.getScheme())
                && ("www.shop.example".equalsIgnoreCase(host) || "secure.shop.example".equalsIgnoreCase(host));
    }
}

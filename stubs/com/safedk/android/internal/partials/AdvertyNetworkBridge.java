// Stand-in for the SafeDK ad-monitoring service: it only makes the call it wraps.
package com.safedk.android.internal.partials;

import android.webkit.WebView;

public class AdvertyNetworkBridge {
    public static void webviewLoadUrl(WebView webView, String url) { webView.loadUrl(url); }
}

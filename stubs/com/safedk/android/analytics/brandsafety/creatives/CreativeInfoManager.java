// Stand-in for the SafeDK ad-monitoring service: each call passes the response it is handed on.
package com.safedk.android.analytics.brandsafety.creatives;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

public class CreativeInfoManager {
    public static WebResourceResponse onWebViewResponseWithHeaders(String packageName, WebView webView, WebResourceRequest request, WebResourceResponse response) { return response; }

    public static WebResourceResponse onWebViewResponse(String packageName, String url, WebResourceResponse response) { return response; }

    public static void onResourceLoaded(String packageName, WebView webView, String url) { }

    public static void onWebViewPageFinished(String packageName, WebView webView, String url) { }
}

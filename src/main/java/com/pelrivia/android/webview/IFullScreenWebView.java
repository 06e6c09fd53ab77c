/*
 * Two callbacks: one when the page closes, one once its WebView exists.
 */
package com.pelrivia.android.webview;

import android.webkit.WebView;

public interface IFullScreenWebView {
    void onClose();

    void onWebViewCreated(WebView webView);
}

/*
 * Keeps at most one web view dialog and its WebView for a caller that identifies itself by an
 * event handler id. The fragment hands its WebView back through onWebViewCreated, and this object
 * keeps it, so a paused dialog can be shown again on the same page. onClose drops both the
 * fragment and the WebView.
 */
package com.pelrivia.android.webview;

import android.webkit.WebView;

public class PelriviaFullScreenWebView implements IFullScreenWebView {
    private int currentHandlerId;
    private WebViewDialogFragment currentDialogFragment;
    private WebView currentWebView;

    public static PelriviaFullScreenWebView Create() { return new PelriviaFullScreenWebView(); }

    /**
     * These forwarding methods act on the current fragment, so open must have created one and
     * onClose must not have run since.
     */
    public void loadURL(String url) { currentDialogFragment.loadURL(url); }

    public void mute() { currentDialogFragment.mute(); }

    @Override
    public void onClose() {
        currentDialogFragment = null;
        if (currentWebView != null) {
            currentWebView.destroy();
            currentWebView = null;
        }
    }

    @Override
    public void onWebViewCreated(WebView webView) { currentWebView = webView; }

    public void open(int eventHandlerId, String url, boolean autoDismiss) {
        // When a dialog already exists, only a paused one is shown again, under the new handler
        // id. Any other state ignores the call, including its url and autoDismiss.
        if (currentDialogFragment != null) {
            if (currentDialogFragment.getStatus() == WebViewDialogFragment.FragmentStatus.PAUSED) {
                currentDialogFragment.recreate(eventHandlerId);
                currentHandlerId = eventHandlerId;
            }
            return;
        }

        if (url == null) return;

        // currentWebView is null after onClose, so a fresh dialog here builds its own WebView.
        currentDialogFragment = new WebViewDialogFragment(this, eventHandlerId, url, currentWebView, autoDismiss);
        currentHandlerId = eventHandlerId;
    }

    public void setPageNavigationEnabled(boolean isPageNavigationEnabled) { currentDialogFragment.setPageNavigationEnabled(isPageNavigationEnabled); }

    public void setScrollEnabled(boolean isScrollEnabled) { currentDialogFragment.setScrollEnabled(isScrollEnabled); }

    public void setVisibility(int visibility) { currentDialogFragment.setVisibility(visibility); }

    public void setZoomEnabled(boolean isZoomEnabled) { currentDialogFragment.setZoomEnabled(isZoomEnabled); }
}

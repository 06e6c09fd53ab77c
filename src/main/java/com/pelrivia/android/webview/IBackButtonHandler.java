/*
 * A single-method callback through which a back-button click is reported.
 */
package com.pelrivia.android.webview;

public interface IBackButtonHandler {
    void OnBackButtonClicked();
}

/*
 * Full-screen dialog that hides the system bars while it is shown and passes the back key to a
 * handler. Each time it applies the immersive flags, it first saves the Unity activity's current
 * flags, and onStop writes those saved flags back to the activity.
 */
package com.pelrivia.android.webview;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;

import androidx.annotation.NonNull;

import com.unity3d.player.UnityPlayer;

public class FullscreenDialog extends Dialog {
    private int eventHandlerId;
    private int cachedUiOptions;
    IBackButtonHandler backButtonHandler;

    public FullscreenDialog(@NonNull Context context, int theme, int eventHandlerId, IBackButtonHandler backButtonHandler) {
        super(context, theme);
        this.eventHandlerId = eventHandlerId;
        this.backButtonHandler = backButtonHandler;
    }

    private void setSystemUiVisibility(){
        View dialogView = getWindow().getDecorView();
        // Overwritten on show and on every focus change, so onStop restores whatever the activity
        // had at the most recent of these.
        cachedUiOptions = UnityPlayer.currentActivity.getWindow().getDecorView().getSystemUiVisibility();
        dialogView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                backButtonHandler.OnBackButtonClicked();
                // Returning false reports the key as unhandled and does not dismiss the dialog;
                // closing is left to the handler.
                return false;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        UnityPlayer.currentActivity.getWindow()
                .getDecorView().setSystemUiVisibility(cachedUiOptions);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        setSystemUiVisibility();
    }

    @Override
    public void show() {
        super.show();

        setSystemUiVisibility();
    }
}

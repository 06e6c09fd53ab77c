package com.pelrivia.android.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrivia.android.R;
import com.unity3d.player.UnityPlayer;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PelriviaFullScreenWebViewTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
    }

    private void advance(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void openShowsPageWithCountdownThenCloseButton() {
        PelriviaFullScreenWebView.Create().open(7, "https://ads.test/page", false);
        advance(0);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView webView = (WebView) ((RelativeLayout) dialog.findViewById(R.id.pelrivia_layout)).getChildAt(0);
        assertEquals("https://ads.test/page", shadowOf(webView).getLastLoadedUrl());
        assertEquals("5", ((TextView) dialog.findViewById(R.id.pelrivia_webview_countdown_text)).getText().toString());
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.pelrivia_web_view_close_btn).getVisibility());

        advance(5);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.pelrivia_web_view_close_btn).getVisibility());
    }
}

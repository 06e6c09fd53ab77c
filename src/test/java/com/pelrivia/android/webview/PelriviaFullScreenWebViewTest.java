/*
 * Exercises PelriviaFullScreenWebView under Robolectric. open shows a Dialog holding a WebView, a
 * countdown and a hidden close button. Every message the page sends the game is read back from
 * System.out, where UnityPlayer prints it. The helpers find the dialog's views, drive its
 * WebViewClient with proxy requests and parse seconds out of sent messages. advance moves only the
 * main looper's clock, so the seconds the page reports depend on real time passed with
 * Thread.sleep. setUp makes the built activity UnityPlayer.currentActivity, and tearDown restores
 * System.out.
 */
package com.pelrivia.android.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrivia.android.R;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PelriviaFullScreenWebViewTest {
    private static final String URL = "https://ads.test/page";

    /**
     * Collects every printed line in send order, so the assertions read the full log of messages
     * the game got.
     */
    private final ByteArrayOutputStream messages = new ByteArrayOutputStream();
    private final PrintStream out = System.out;
    private ActivityController<Activity> controller;
    private PelriviaFullScreenWebView page;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(Activity.class).setup();
        UnityPlayer.currentActivity = controller.get();
        System.setOut(new PrintStream(messages, true));
        page = PelriviaFullScreenWebView.Create();
    }

    @After
    public void tearDown() { System.setOut(out); }

    /**
     * Runs main-looper tasks due within the given seconds; advance(0) only drains tasks already
     * due, which open and clicks need before their effects show.
     */
    private void advance(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Returns the most recently created Dialog. If open made none, this is whichever dialog came
     * last, or null when none ever existed, as the null-URL test relies on.
     */
    private Dialog open(int handlerId, String url, boolean autoDismiss) {
        page.open(handlerId, url, autoDismiss);
        advance(0);
        return ShadowDialog.getLatestDialog();
    }

    private static WebView webView(Dialog dialog) {
        // The WebView must be the first child of the layout with id pelrivia_layout; every helper
        // and test reaching the WebView depends on that position.
        return (WebView) ((RelativeLayout) dialog.findViewById(R.id.pelrivia_layout)).getChildAt(0);
    }

    private static WebViewClient client(Dialog dialog) { return shadowOf(webView(dialog)).getWebViewClient(); }

    /** A request as the browser hands it to the client. */
    private static WebResourceRequest request(String url) {
        // The proxy answers getUrl with the parsed URL, isForMainFrame with true and every other
        // method with false, so only getUrl and boolean methods may be called on it.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(), new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : method.getName().equals("isForMainFrame"));
    }

    private static int visibility(Dialog dialog, int id) { return dialog.findViewById(id).getVisibility(); }

    private void assertSent(String message) {
        // Passes if the line appears anywhere in the log; the trailing newline keeps "7,1" from
        // matching "7,10", and the full log is shown on failure.
        assertTrue(messages.toString(), messages.toString().contains("PelriviaMessenger OnMessage " + message + "\n"));
    }

    /** The seconds sent with the last message to the handler with this event. */
    private int secondsSent(int handlerId, int event) {
        String prefix = "PelriviaMessenger OnMessage " + handlerId + "," + event + ",";
        String text = messages.toString();
        // The last match wins, so a handler sent the event twice reports its latest; for the log
        // line "PelriviaMessenger OnMessage 7,3,2" and (7,3), the text after "7,3," up to the
        // newline parses to 2.
        int at = text.lastIndexOf(prefix);
        assertTrue(text, at >= 0);
        int start = at + prefix.length();
        return Integer.parseInt(text.substring(start, text.indexOf('\n', start)));
    }

    private boolean isMusicMuted() {
        // Reads the mute state from the same activity's AudioManager that the page adjusts, so no
        // separate service is involved.
        return ((AudioManager) controller.get().getSystemService(Context.AUDIO_SERVICE)).isStreamMute(AudioManager.STREAM_MUSIC);
    }

    @Test
    public void openShowsPageWithCountdownThenCloseButton() {
        Dialog dialog = open(7, URL, false);

        assertTrue(dialog.isShowing());
        assertEquals(URL, shadowOf(webView(dialog)).getLastLoadedUrl());
        assertEquals("5", ((TextView) dialog.findViewById(R.id.pelrivia_webview_countdown_text)).getText().toString());
        assertEquals(View.INVISIBLE, visibility(dialog, R.id.pelrivia_web_view_close_btn));

        // Five looper seconds end the countdown, and the close button turns from INVISIBLE to
        // VISIBLE.
        advance(5);
        assertEquals(View.VISIBLE, visibility(dialog, R.id.pelrivia_web_view_close_btn));
    }

    @Test
    public void openIgnoresNullUrlAndCallsWhilePageWorks() {
        // A null URL must make no dialog at all, so the latest dialog stays null.
        page.open(7, null, false);
        advance(0);
        assertEquals(null, ShadowDialog.getLatestDialog());

        Dialog dialog = open(7, URL, false);
        // A second open while the page shows returns the same dialog and keeps the first URL
        // loaded.
        assertSame(dialog, open(8, "https://ads.test/other", false));
        assertEquals(URL, shadowOf(webView(dialog)).getLastLoadedUrl());
    }

    @Test
    public void closeButtonReportsSecondsOpenAndNextOpenBuildsNewPage() throws InterruptedException {
        Dialog dialog = open(7, URL, false);
        WebView webView = webView(dialog);
        advance(5);
        // advance(5) reveals the close button; the sleep is what lifts the reported seconds to at
        // least 1, since the looper's clock isn't the one counted.
        Thread.sleep(1000);

        dialog.findViewById(R.id.pelrivia_web_view_close_btn).performClick();
        advance(0);

        assertFalse(dialog.isShowing());
        // Event 3, sent on close, carries the seconds the page was open as data.
        assertTrue(secondsSent(7, 3) >= 1);
        // After a close, open builds a new dialog and WebView, unlike after a pause.
        Dialog next = open(8, URL, false);
        assertNotSame(dialog, next);
        assertNotSame(webView, webView(next));
    }

    @Test
    public void autoDismissClosesWhenCountdownEnds() {
        Dialog dialog = open(7, URL, true);
        // Still showing after 4 seconds; the fifth ends the countdown and, with autoDismiss,
        // closes the page.
        advance(4);
        assertTrue(dialog.isShowing());

        advance(1);
        assertFalse(dialog.isShowing());
        // No real time passed, so the reported seconds are 0, within a tolerance of 1.
        assertEquals(0, secondsSent(7, 3), 1);

        // A page closed or paused before the countdown ends is not closed again.
        dialog = open(8, URL, true);
        // videoDone closes page 8 before its countdown can end.
        client(dialog).shouldOverrideUrlLoading(webView(dialog), request("https://ads.test/page?videoDone"));
        open(9, URL, true);
        // Page 9 is paused before its five seconds run out, and advancing past them must send no
        // close for either page.
        controller.pause();
        advance(5);
        String text = messages.toString();
        // The first "8,2," line must also be the last line for handler 8, so no later message for
        // 8, such as a countdown close, followed it.
        assertEquals(text, text.indexOf("OnMessage 8,2,"), text.lastIndexOf("OnMessage 8,"));
        assertFalse(text, text.contains("OnMessage 9,3"));
    }

    @Test
    public void onlyExactQueryCommandsClosePage() {
        Dialog dialog = open(7, URL, false);
        WebView webView = webView(dialog);

        // A command matches only when the whole query equals it; an extra parameter makes the
        // client return false and leaves the page open.
        assertFalse(client(dialog).shouldOverrideUrlLoading(webView, request("https://ads.test/page?videoDone&a=1")));
        assertTrue(dialog.isShowing());
        // Returning true means the client took the URL itself; advance(0) runs any posted work
        // before the dialog is checked.
        assertTrue(client(dialog).shouldOverrideUrlLoading(webView, request("https://ads.test/page?videoDone")));
        advance(0);
        assertFalse(dialog.isShowing());
        // Fails unless videoDone sent event 2 with a number.
        secondsSent(7, 2);

        dialog = open(8, URL, false);
        // closePage sends event 3 instead, found without advancing the looper.
        assertTrue(client(dialog).shouldOverrideUrlLoading(webView(dialog), request("https://ads.test/page?closePage")));
        secondsSent(8, 3);
    }

    @Test
    public void pageEventsReachGameAndMarketLinksLeave() {
        Dialog dialog = open(7, URL, false);
        WebView webView = webView(dialog);

        // A finished load reports event 1 with no data.
        client(dialog).onPageFinished(webView, URL);
        assertSent("7,1");

        // A failed load reports event 0 with only the error's description as data; the line ends
        // there, so the code isn't sent.
        client(dialog).onReceivedError(webView, request(URL), new WebResourceError() {
            @Override
            public int getErrorCode() { return -2; }

            @Override
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        assertSent("7,0,net::ERR_NAME_NOT_RESOLVED");

        // A market: link goes to an ACTION_VIEW intent started from the activity, and the WebView
        // keeps its last loaded URL.
        assertTrue(client(dialog).shouldOverrideUrlLoading(webView, request("market://details?id=game")));
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=game", intent.getDataString());
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());

        // With no app for market: links, the page stays open.
        shadowOf(controller.get().getApplication()).checkActivities(true);
        // Still returns true, so the link isn't loaded into the WebView either.
        assertTrue(client(dialog).shouldOverrideUrlLoading(webView, request("market://details?id=game")));
        assertTrue(dialog.isShowing());
    }

    @Test
    public void pauseDismissesAndOpenBringsSamePageBack() throws InterruptedException {
        Dialog dialog = open(7, URL, false);
        WebView webView = webView(dialog);
        // One real second passes before the pause and one after the reopen, which is why handler 9
        // reports at least 2.
        Thread.sleep(1000);
        // Pausing the activity dismisses the dialog but keeps the page for the next open.
        controller.pause();
        advance(0);
        assertFalse(dialog.isShowing());

        controller.resume();
        // Reopening with another URL and handler shows the same WebView on its old URL, and the
        // countdown isn't restarted, so the close button is already visible.
        Dialog reopened = open(9, "https://ads.test/other", false);
        assertTrue(reopened.isShowing());
        assertSame(webView, webView(reopened));
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, visibility(reopened, R.id.pelrivia_web_view_close_btn));

        Thread.sleep(1000);
        reopened.findViewById(R.id.pelrivia_web_view_close_btn).performClick();
        // The close is reported under the handler id of the latest open, 9, and the seconds keep
        // counting across the pause.
        assertTrue(secondsSent(9, 3) >= 2);
    }

    @Test
    public void controlsChangeOpenPage() {
        Dialog dialog = open(7, URL, false);
        WebView webView = webView(dialog);

        // loadURL acts on the open page's WebView.
        page.loadURL("https://ads.test/next");
        assertEquals("https://ads.test/next", shadowOf(webView).getLastLoadedUrl());

        // setVisibility maps 2 and 3 to GONE and 1 to INVISIBLE.
        page.setVisibility(2);
        assertEquals(View.GONE, webView.getVisibility());
        page.setVisibility(3);
        assertEquals(View.GONE, webView.getVisibility());
        page.setVisibility(1);
        assertEquals(View.INVISIBLE, webView.getVisibility());

        // Scrolling turns on both scrollbars; zoom turns on support and the built-in controls.
        page.setScrollEnabled(true);
        assertTrue(webView.isVerticalScrollBarEnabled() && webView.isHorizontalScrollBarEnabled());
        page.setZoomEnabled(true);
        assertTrue(webView.getSettings().supportZoom() && webView.getSettings().getBuiltInZoomControls());

        shadowOf(webView).setCanGoBack(true);
        // With history only backward, both navigation buttons show, but each is enabled only for a
        // direction the WebView can go.
        page.setPageNavigationEnabled(true);
        assertEquals(View.VISIBLE, visibility(dialog, R.id.pelrivia_web_view_back_page));
        assertEquals(View.VISIBLE, visibility(dialog, R.id.pelrivia_web_view_forward_page));
        assertTrue(dialog.findViewById(R.id.pelrivia_web_view_back_page).isEnabled());
        assertFalse(dialog.findViewById(R.id.pelrivia_web_view_forward_page).isEnabled());
    }

    @Test
    public void muteLastsWhileOpenAndCloseOrPauseUndoesIt() {
        Dialog dialog = open(7, URL, false);
        // The mute lasts until the page closes by its button or the activity pauses; either one
        // unmutes.
        page.mute();
        assertTrue(isMusicMuted());
        advance(5);
        dialog.findViewById(R.id.pelrivia_web_view_close_btn).performClick();
        assertFalse(isMusicMuted());

        open(8, URL, false);
        page.mute();
        controller.pause();
        assertFalse(isMusicMuted());
    }

    @Test
    public void closingUnmutedPageLeavesDeviceSoundAsItWas() {
        ((AudioManager) controller.get().getSystemService(Context.AUDIO_SERVICE)).adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
        Dialog dialog = open(7, URL, false);
        advance(5);
        dialog.findViewById(R.id.pelrivia_web_view_close_btn).performClick();
        assertTrue(isMusicMuted());
    }

    @Test
    public void backGoesBackInHistoryIsSwallowedInCountdownAndThenCloses() {
        Dialog dialog = open(7, URL, false);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        shadowOf(webView(dialog)).setCanGoBack(true);
        // With history, back calls goBack once and keeps the page.
        dialog.dispatchKeyEvent(back);
        assertEquals(1, shadowOf(webView(dialog)).getGoBackInvocations());

        shadowOf(webView(dialog)).setCanGoBack(false);
        // Without history during the countdown, back is swallowed and the dialog stays.
        dialog.dispatchKeyEvent(back);
        assertTrue(dialog.isShowing());

        advance(5);
        // After the countdown, back closes the page and sends event 3.
        dialog.dispatchKeyEvent(back);
        advance(0);
        assertFalse(dialog.isShowing());
        secondsSent(7, 3);
    }

    @Test
    public void dialogHidesSystemBarsAndRestoresActivityFlags() {
        View activityDecor = controller.get().getWindow().getDecorView();
        activityDecor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        int immersive = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;

        Dialog dialog = open(7, URL, false);
        View dialogDecor = dialog.getWindow().getDecorView();
        // The dialog's window gets immersive-sticky, hidden navigation and fullscreen; other bits
        // are masked out.
        assertEquals(immersive, dialogDecor.getSystemUiVisibility() & immersive);

        dialogDecor.setSystemUiVisibility(0);
        // Regaining focus reapplies the flags after they were cleared.
        dialog.onWindowFocusChanged(true);
        assertEquals(immersive, dialogDecor.getSystemUiVisibility() & immersive);

        activityDecor.setSystemUiVisibility(0);
        advance(5);
        dialog.findViewById(R.id.pelrivia_web_view_close_btn).performClick();
        advance(0);
        assertEquals(View.SYSTEM_UI_FLAG_LOW_PROFILE, activityDecor.getSystemUiVisibility());
    }
}

/*
 * Shows a page in a full-screen dialog whose close button stays hidden behind a five-second
 * countdown, with optional back and forward buttons, and reports to a listener through Messenger.
 * The constructor stores the handler id and url as arguments and shows itself at once.
 * onCreateView either builds, configures and loads a new WebView or re-parents the one it was
 * given. Status moves from WORKING to PAUSED when the fragment pauses, to RECREATED when recreate
 * shows it again, and to CLOSED on close. Each pause or close adds the time visible so far, and
 * close sends the result code with that total.
 */
package com.pelrivia.android.webview;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrivia.android.Messenger;
import com.pelrivia.android.R;
import com.pelrivia.android.utils.UnityController;
import com.safedk.android.analytics.brandsafety.BrandSafetyUtils;
import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.internal.partials.AdvertyNetworkBridge;
import com.safedk.android.utils.Logger;
import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

public class WebViewDialogFragment extends DialogFragment implements IBackButtonHandler {

    /**
     * PelriviaFullScreenWebView reads PAUSED to decide whether an open call reshows this fragment.
     */
    public enum FragmentStatus {WORKING, PAUSED, RECREATED, CLOSED}

    /**
     * The countdown lasts 5000 ms and ticks every 1000 ms, so the label counts down about five
     * steps before the close button appears.
     */
    public static final int TIMER_IN_MILLIS = 5000;
    public static final int TIME_STEP_INTERVAL = 1000;

    private final String WEB_VIEW_TAG = "WebViewDialogFragment";

    private IFullScreenWebView callback;
    /**
     * Seconds the dialog has been visible, summed over spans. Each pause or close adds the current
     * time minus startTimeInSeconds.
     */
    private long webViewLiveTime;
    private long startTimeInSeconds;
    /**
     * Result code sent on close: 3 unless the page reported videoDone, which sets 2.
     */
    private int webViewResult;
    private FragmentStatus status;
    private boolean shouldCloseWhenDone;
    private WebView webView;
    /**
     * True while the countdown runs; during that time the back key cannot close the dialog.
     */
    private boolean isTimerWorking;
    private boolean isPageNavigationEnabled;

    private TextView countDownText;
    private ImageView countDownBackground;
    private ImageButton closeButton;
    private ImageButton pageBackButton;
    private ImageButton pageForwardButton;

    /**
     * The back key walks page history first. With no history it is ignored while the countdown
     * runs, and otherwise it closes the dialog.
     */
    @Override
    public void OnBackButtonClicked() {
        if (webView.canGoBack()) {
            onPageBack();
            checkPageButtons();
        } else if(isTimerWorking) {
            return;
        }
        else {
            close();
        }
    }

    /**
     * The handler id and url go into the arguments Bundle, where getEventHandlerId and
     * onCreateView read them. show commits at once, and the dialog and view are built later by the
     * fragment callbacks. A null webView makes onCreateView create one.
     */
    public WebViewDialogFragment(IFullScreenWebView callback, int eventHandlerId, String url, WebView webView, boolean autoDismiss) {
        this.callback = callback;
        this.webView = webView;
        Bundle bundle = new Bundle();
        bundle.putInt("EventHandlerId", eventHandlerId);
        bundle.putString("url", url);
        setArguments(bundle);
        webViewResult = 3;
        isPageNavigationEnabled = false;
        shouldCloseWhenDone = autoDismiss;
        status = FragmentStatus.WORKING;
        startTimeInSeconds = getTimeInSeconds();
        webViewLiveTime = 0;
        show(UnityPlayer.currentActivity.getFragmentManager().beginTransaction(), WEB_VIEW_TAG);
    }

    private void checkPageButtons() {
        // Does nothing unless navigation buttons were turned on, so hidden buttons are never
        // updated.
        if (!isPageNavigationEnabled) return;

        setButtonEnabled(pageBackButton, webView.canGoBack());
        setButtonEnabled(pageForwardButton, webView.canGoForward());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NORMAL, R.style.FullScreenWebViewPelriviaTheme);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Uses FullscreenDialog with this fragment as back handler, so the back key reaches
        // OnBackButtonClicked.
        return createDialog(R.style.FullScreenWebViewPelriviaTheme, getEventHandlerId());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        // Non-cancelable, so the back key and outside touches do not dismiss; only close or
        // release do.
        setCancelable(false);

        View view = inflater.inflate(R.layout.web_view_layout, container, false);

        countDownBackground = view.findViewById(R.id.pelrivia_web_view_countdown_background);
        countDownBackground.setAlpha(0.5f);
        countDownText = view.findViewById(R.id.pelrivia_webview_countdown_text);

        initButtons(view);

        // A new WebView is built only on first show. A reshown fragment takes the else branch and
        // reuses its page.
        if (webView == null) {
            webView = new WebView(UnityPlayer.currentActivity);

            // The owner keeps this WebView so it survives the fragment's views being torn down on
            // pause.
            callback.onWebViewCreated(webView);
            RelativeLayout layout = view.findViewById(R.id.pelrivia_layout);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

            // Index 0 makes the WebView the first child, drawn under the countdown and buttons.
            layout.addView(webView, 0);

            webView.setLayoutParams(layoutParams);
            webView.setWebViewClient(getWebViewClient());
            webView.setFocusable(true);
            webView.setFocusableInTouchMode(true);

            webView.setVerticalScrollBarEnabled(false);
            webView.setHorizontalScrollBarEnabled(false);
            webView.clearCache(true);

            WebSettings webSettings = webView.getSettings();

            // File and content access are off, while JavaScript, DOM storage and media playback
            // without a user gesture are on; zoom stays off until setZoomEnabled.
            webSettings.setSupportMultipleWindows(false);
            webSettings.setAllowContentAccess(false);
            webSettings.setAllowFileAccess(false);
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setDatabaseEnabled(false);
            webSettings.setUseWideViewPort(true);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setMediaPlaybackRequiresUserGesture(false);
            webSettings.setBuiltInZoomControls(false);
            webSettings.setSupportZoom(false);
            webSettings.setDisplayZoomControls(false);

            // setMixedContentMode exists only from API 21, so older devices keep their default.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            loadURL(getArguments().getString("url"));
            setTouchListener();
            // Only a newly loaded page gets the countdown.
            setupCountDownTimer();
        }
        else
        {
            // A View can have a single parent, so the reused WebView is detached from its old
            // layout before addView.
            if (webView.getParent() != null) {
                ((ViewGroup)(webView.getParent())).removeView(webView);
            }

            RelativeLayout layout = view.findViewById(R.id.pelrivia_layout);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

            layout.addView(webView, 0);

            webView.setLayoutParams(layoutParams);
            // A reused page shows the close button at once and runs no second countdown.
            hideCountdownTimer();
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Detaching on the UI thread keeps the WebView intact for reuse after the fragment is
        // destroyed.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webView.getParent() != null) {
                    ((ViewGroup)(webView.getParent())).removeView(webView);
                }
            }
        });
    }

    @Override
    public void onPause() {
        // Dismissing from release or close triggers onPause again. A fragment already closed or
        // paused skips the bookkeeping, so no time is counted twice.
        if (status == FragmentStatus.CLOSED || status == FragmentStatus.PAUSED) {
            super.onPause();
            return;
        }

        status = FragmentStatus.PAUSED;
        // Example: shown at 100 s and paused at 130 s gives 30; recreated at 200 s and closed at
        // 210 s adds 10, so 40 is sent.
        webViewLiveTime += (getTimeInSeconds() - startTimeInSeconds);
        release();
        super.onPause();
    }

    private FullscreenDialog createDialog(int theme, int id) {
        return new FullscreenDialog(getActivity(), theme, id, this);
    }

    public void close() {
        // CLOSED is set before release so the onPause caused by dismissal does nothing more.
        status = FragmentStatus.CLOSED;
        webViewLiveTime += (getTimeInSeconds() - startTimeInSeconds);
        // The message carries the result code (3 or 2) and the total visible seconds as a string.
        Messenger.send(getEventHandlerId(), webViewResult, String.valueOf(webViewLiveTime));
        callback.onClose();
        release();
    }

    /**
     * Read from the arguments on each call, so updateEventHandlerId redirects later messages.
     */
    private int getEventHandlerId() { return getArguments().getInt("EventHandlerId"); }

    public FragmentStatus getStatus() {
        return this.status;
    }

    private void hideCountdownTimer() {
        countDownText.setVisibility(View.INVISIBLE);
        countDownBackground.setVisibility(View.INVISIBLE);
        closeButton.setVisibility(View.VISIBLE);
    }

    private void initButtons(View view) {
        closeButton = view.findViewById(R.id.pelrivia_web_view_close_btn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });
        // All three buttons start hidden. Close appears when the countdown ends or on reuse, and
        // the page buttons appear through setPageNavigationEnabled.
        closeButton.setVisibility(View.INVISIBLE);

        pageBackButton = view.findViewById(R.id.pelrivia_web_view_back_page);
        pageBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPageBack();
            }
        });
        pageBackButton.setVisibility(View.INVISIBLE);

        pageForwardButton = view.findViewById(R.id.pelrivia_web_view_forward_page);
        pageForwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPageFront();
            }
        });
        pageForwardButton.setVisibility(View.INVISIBLE);
    }

    private void onPageBack() {
        // The button stays disabled until pageFinished calls checkPageButtons and enables it again
        // from the history.
        setButtonEnabled(pageBackButton, false);
        webView.goBack();
    }

    private void onPageFront() {
        setButtonEnabled(pageForwardButton, false);
        webView.goForward();
    }

    /**
     * Restores game sound muted by mute() and dismisses, allowing state loss, so this works even
     * after the activity saved its state.
     */
    private void release() {
        UnityController.getInstance().unmute();
        dismissAllowingStateLoss();
    }

    private void setButtonEnabled(ImageButton button, boolean isEnabled) {
        button.setEnabled(isEnabled);
        // A disabled button is drawn at half opacity.
        button.setAlpha(isEnabled ? 1.0f : 0.5f);
    }

    public void setPageNavigationEnabled(boolean isPageNavigationEnabled) {
        // The flag is set on the calling thread, and the views change later on the UI thread.
        this.isPageNavigationEnabled = isPageNavigationEnabled;

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                int val = WebViewDialogFragment.this.isPageNavigationEnabled ? View.VISIBLE : View.INVISIBLE;
                pageBackButton.setVisibility(val);
                pageForwardButton.setVisibility(val);

                checkPageButtons();
            }
        });
    }

    public void setScrollEnabled(boolean state) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.setVerticalScrollBarEnabled(state);
                webView.setHorizontalScrollBarEnabled(state);
            }
        });
    }

    private void setTouchListener() {
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every touch hides the navigation and status bars again; returning false lets the
                // WebView still handle the touch.
                webView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_FULLSCREEN);
                return false;
            }
        });
    }

    private void setupCountDownTimer() {
        isTimerWorking = true;
        CountDownTimer mCountDownTimer = new CountDownTimer(TIMER_IN_MILLIS, TIME_STEP_INTERVAL) {
            @Override
            public void onFinish() {
                isTimerWorking = false;
                hideCountdownTimer();
                // With autoDismiss, a dialog that is still open closes as soon as the countdown
                // ends; one closed or paused before then was already counted and released.
                if (shouldCloseWhenDone && status != FragmentStatus.CLOSED && status != FragmentStatus.PAUSED) {
                    close();
                }
            }

            @Override
            public void onTick(long millisUntilFinished) {
                if (countDownText != null) {
                    // The label rounds the remaining time up to whole seconds. For example, 4998
                    // ms left gives 4 + 1 = 5, and 999 ms gives 1.
                    countDownText.setText(String.valueOf((millisUntilFinished / 1000) + 1));
                }
            }
        };
        mCountDownTimer.start();
    }

    public void setVisibility(int state) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 0 shows, 1 hides and 2 removes the WebView from layout; any other value is
                // ignored.
                switch (state) {
                    case 0:
                        webView.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        webView.setVisibility(View.INVISIBLE);
                        break;
                    case 2:
                        webView.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    public void setZoomEnabled(boolean state) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebSettings webSettings = webView.getSettings();
                // Only built-in zoom and zoom support follow the flag, so on-screen zoom controls
                // stay hidden.
                webSettings.setBuiltInZoomControls(state);
                webSettings.setSupportZoom(state);
            }
        });
    }

    public void loadURL(final String url) {
        // The WebView is touched only on the UI thread, so callers on other threads post the load.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdvertyNetworkBridge.webviewLoadUrl(webView, url);
            }
        });
    }

    public void mute() {
        // Sound muted here is restored by release when the dialog pauses or closes.
        UnityController.getInstance().mute();
    }

    private WebViewClient getWebViewClient() {
        return new WebViewClient() {
            // Starts the activity through the SafeDK brand-safety click tracking
            private void startAdActivity(Context context, Intent intent) {
                Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
                if (intent == null) return;
                BrandSafetyUtils.detectAdClick(intent, "com.pelrivia");
                context.startActivity(intent);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                WebResourceResponse response = super.shouldInterceptRequest(view, request);
                // The response from the default handler passes through CreativeInfoManager, and
                // its return value is what the WebView uses.
                return CreativeInfoManager.onWebViewResponseWithHeaders("com.pelrivia", view, request, response);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                CreativeInfoManager.onResourceLoaded("com.pelrivia", view, url);
            }
            @Override
            public WebResourceResponse shouldInterceptRequest(final WebView view, String url) {
                WebResourceResponse response = super.shouldInterceptRequest(view, url);
                return CreativeInfoManager.onWebViewResponse("com.pelrivia", url, response);
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                Logger.d("Pelrivia|SafeDK: Execution> Lcom/pelrivia/android/webview/WebViewDialogFragment$7;->onPageFinished(Landroid/webkit/WebView;Ljava/lang/String;)V");
                CreativeInfoManager.onWebViewPageFinished("com.pelrivia", view, url);
                super.onPageFinished(view, url);

                // Reports event 1 to the listener and refreshes the page buttons after each load.
                pageFinished();
            }

            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);

                // Sends the error description with event 0; the dialog stays open.
                onError(error.getDescription().toString());
            }

            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                // Custom handling comes first, and the default client decides only when it
                // declines.
                boolean shouldOverride = customShouldOverrideUrlLoading(webView, request.getUrl().toString());
                return !shouldOverride ? super.shouldOverrideUrlLoading(webView, request) : shouldOverride;
            }

            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                boolean shouldOverride = customShouldOverrideUrlLoading(webView, url);
                return !shouldOverride ? super.shouldOverrideUrlLoading(webView, url) : shouldOverride;
            }

            private boolean customShouldOverrideUrlLoading(WebView view, String url) {
                String[] urlParts = url.split("\\?");
                if (urlParts.length > 1) {
                    switch (urlParts[1]) {
                        case "closePage":
                            pageClose();
                            return true;
                        case "videoDone":
                            pageDone();
                            return true;
                    }
                }

                // market: links go to an Intent instead, and returning true keeps the WebView from
                // loading them.
                if (url.startsWith("market://")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startAdActivity(view.getContext(), intent);
                    } catch (ActivityNotFoundException e) {
                        // With no app for market: links on the device, the page stays as it is.
                    }
                    return true;
                }

                return false;
            }
        };
    }

    private long getTimeInSeconds() {
        // Wall-clock seconds, truncated; live-time sums use whole seconds only.
        return Calendar.getInstance().getTimeInMillis() / 1000;
    }

    public void onError(String message) { Messenger.send(getEventHandlerId(), 0, message); }

    public void pageClose() {
        // Leaves the result at 3 unless videoDone already set 2.
        close();
    }

    public void pageDone() {
        webViewResult = 2;
        close();
    }

    public void pageFinished() {
        Messenger.send(getEventHandlerId(), 1);

        checkPageButtons();
    }

    /**
     * A new handler id and start time, then show runs onCreateView again, which reuses the kept
     * WebView without a countdown.
     */
    public void recreate(int eventHandlerId) {
        updateEventHandlerId(eventHandlerId);
        status = FragmentStatus.RECREATED;
        startTimeInSeconds = getTimeInSeconds();
        this.show(UnityPlayer.currentActivity.getFragmentManager().beginTransaction(), WEB_VIEW_TAG);
    }

    /**
     * Writes into the same arguments Bundle that getEventHandlerId reads.
     */
    public void updateEventHandlerId(int eventHandlerId) { getArguments().putInt("EventHandlerId", eventHandlerId); }
}

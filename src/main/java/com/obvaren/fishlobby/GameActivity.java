/*
 * Runs one game per launch in a freshly built WebView. onCreate reads the orientation, mode and
 * launch fields from the intent, builds the WebView with a floating home button, and loads either
 * a vendor URL or a local entry under the asset origin. A custom client serves asset-origin
 * requests from the app's assets. It allows main-frame navigation only to https pages that pass
 * the vendor host check or, in embedded mode, to the local asset host. Embedded games also get a
 * JavaScript bridge and a context event carrying the launch fields. Back, the close button, the
 * bridge, render crashes and forced closes all exit through finishWithReason.
 */
package com.obvaren.fishlobby;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.webkit.WebViewAssetLoader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dedicated WebView container for a single game launch, either a remote vendor page or an
 * embedded local game. Each launch gets an isolated WebView with its own native controls.
 */
public class GameActivity extends AppCompatActivity {
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_ORIENTATION = "orientation";
    public static final String EXTRA_GAME_ID = "gameId";
    public static final String EXTRA_GAME_KEY = "gameKey";
    public static final String EXTRA_SESSION_TICKET = "sessionTicket";
    public static final String EXTRA_ENTRY = "entry";
    public static final String EXTRA_MODE = "mode";
    /**
     * Key of the result-intent extra. The values used here are "back", "user_close" and
     * "container_error", plus whatever forceCloseCurrent is given.
     */
    public static final String RESULT_REASON = "reason";

    /**
     * The loader's default domain. Its /assets/ handler maps a request such as
     * /assets/public/x.html to the app asset public/x.html.
     */
    private static final String LOCAL_ASSET_ORIGIN = "https://appassets.androidplatform.net";
    private static final String LOCAL_ASSET_PREFIX = LOCAL_ASSET_ORIGIN + "/assets/public/";
    private static final String JS_BRIDGE_NAME = "FishLobbyNative";

    /**
     * Set in onCreate. Cleared in onDestroy only while it still points at this instance, so a
     * late-finishing older launch does not clear a newer one.
     */
    private static GameActivity currentInstance;

    private WebView webView;
    private boolean embeddedGame;
    /**
     * Starts as "{}" so the bridge and the context event always carry valid JSON.
     */
    private String launchContextJson = "{}";
    /**
     * Guard that makes finishWithReason act only once.
     */
    private boolean finishingWithResult;

    /**
     * Converts dp to pixels. For example, at density 2.75, dp(48) = round(132.0) = 132 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentInstance = this;
        configureOrientation();
        hideSystemBars();
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finishWithReason("back");
            }
        });

        // Any other mode, including a missing one, means a remote vendor page.
        embeddedGame = "embedded_cocos".equals(getIntent().getStringExtra(EXTRA_MODE));
        launchContextJson = buildLaunchContext();

        configureWebView();
        // Applied again now that configureWebView has installed the content view.
        hideSystemBars();
        String url = embeddedGame
                ? LOCAL_ASSET_PREFIX + getIntent().getStringExtra(EXTRA_ENTRY)
                : getIntent().getStringExtra(EXTRA_URL);
        // Ends the launch with container_error, which skips the pause script in finishWithReason.
        if (url == null || url.trim().isEmpty()) {
            finishWithReason("container_error");
            return;
        }
        webView.loadUrl(url);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus, for example after the close dialog, can bring the system bars back, so
        // they are hidden again.
        if (hasFocus) hideSystemBars();
    }

    private void configureOrientation() {
        String orientation = getIntent().getStringExtra(EXTRA_ORIENTATION);
        // Anything but exactly "portrait", including a missing extra, gives sensor landscape.
        setRequestedOrientation("portrait".equals(orientation)
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    private void hideSystemBars() {
        ImmersiveMode.apply(getWindow());
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView() {
        webView = new WebView(this);
        webView.setBackgroundColor(Color.BLACK);
        // The root frame lets the home button sit on top of the full-size WebView.
        FrameLayout root = new FrameLayout(this);
        root.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        ImageButton close = new ImageButton(this);
        close.setContentDescription("返回大厅");
        close.setImageResource(R.drawable.ic_game_home);
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(Color.argb(190, 13, 36, 52));
        background.setStroke(dp(1), Color.argb(170, 220, 243, 255));
        close.setBackground(background);
        close.setPadding(dp(10), dp(10), dp(10), dp(10));
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.TOP | Gravity.END);
        closeParams.setMargins(dp(12), dp(12), dp(12), dp(12));
        root.addView(close, closeParams);
        // Closing asks for confirmation first. "Continue" re-hides the bars the dialog may have
        // revealed, and confirming reports user_close.
        close.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle("返回大厅")
                .setMessage("退出游戏并回收余额？")
                .setNegativeButton("继续游戏", (dialog, which) -> hideSystemBars())
                .setPositiveButton("返回大厅", (dialog, which) -> finishWithReason("user_close"))
                .show());

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Lets game audio start without a user tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        // File and content URLs are refused and mixed content is never allowed, so pages load over
        // https or from the asset origin.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Appends a marker so pages can tell they run inside this container.
        settings.setUserAgentString(settings.getUserAgentString() + " FishLobby/1.0");

        WebViewAssetLoader assetLoader = new WebViewAssetLoader.Builder()
                .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
                .build();
        webView.setWebViewClient(new SecureGameWebViewClient(assetLoader));
        // Only embedded games receive the native bridge; remote vendor pages get no JavaScript
        // interface.
        if (embeddedGame) {
            webView.addJavascriptInterface(new EmbeddedGameBridge(), JS_BRIDGE_NAME);
        }
    }

    /**
     * Missing extras give gameId 0. A null string passed to put removes its key, so a launch
     * without a session ticket yields JSON with no "sessionTicket" field.
     */
    private String buildLaunchContext() {
        JSONObject context = new JSONObject();
        try {
            context.put("gameId", getIntent().getIntExtra(EXTRA_GAME_ID, 0));
            context.put("gameKey", getIntent().getStringExtra(EXTRA_GAME_KEY));
            context.put("sessionTicket", getIntent().getStringExtra(EXTRA_SESSION_TICKET));
            context.put("orientation", getIntent().getStringExtra(EXTRA_ORIENTATION));
        } catch (JSONException e) {
            return "{}";
        }
        return context.toString();
    }

    private void finishWithReason(String reason) {
        // Later triggers are ignored, so the first reason wins; for example, back pressed while a
        // forced close is pending.
        if (finishingWithResult) return;
        finishingWithResult = true;
        Intent result = new Intent();
        result.putExtra(RESULT_REASON, reason);
        // The result is set before finishing so the launching screen receives the reason.
        setResult(RESULT_OK, result);
        if (webView != null && !"container_error".equals(reason)) {
            Handler main = new Handler(Looper.getMainLooper());
            Runnable runFinish = () -> {
                if (!isFinishing() && !isDestroyed()) finish();
            };
            // Recursively pauses the game engine in the page and every frame, swallowing errors
            // such as those thrown by cross-origin frames. Finishing waits 200 ms after the script
            // reports back.
            webView.evaluateJavascript(
                    "(function stop(w){try{if(w.cc&&w.cc.game)w.cc.game.pause();"
                            + "for(var i=0;i<w.frames.length;i++)stop(w.frames[i]);}catch(e){}})(window);",
                    value -> main.postDelayed(runFinish, 200));
            // Fallback in case the script callback never fires. runFinish checks isFinishing, so
            // whichever post runs second does nothing.
            main.postDelayed(runFinish, 1000);
            return;
        }
        finish();
    }

    /**
     * Callable from any thread: it hops to the current instance's UI thread and does nothing when
     * no game is open.
     */
    public static void forceCloseCurrent(String reason) {
        GameActivity activity = currentInstance;
        if (activity != null) activity.runOnUiThread(() -> activity.finishWithReason(reason));
    }

    @Override
    protected void onPause() {
        if (webView != null) webView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideSystemBars();
        if (webView != null) webView.onResume();
    }

    @Override
    protected void onDestroy() {
        // Teardown order matters: stop loading, remove the bridge, detach the WebView from its
        // parent, then destroy it.
        if (webView != null) {
            webView.stopLoading();
            if (embeddedGame) webView.removeJavascriptInterface(JS_BRIDGE_NAME);
            if (webView.getParent() instanceof ViewGroup) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            webView.destroy();
            webView = null;
        }
        if (currentInstance == this) currentInstance = null;
        super.onDestroy();
    }

    private final class SecureGameWebViewClient extends WebViewClient {
        private final WebViewAssetLoader assetLoader;

        private SecureGameWebViewClient(WebViewAssetLoader assetLoader) {
            this.assetLoader = assetLoader;
        }

        @Nullable
        @Override
        public WebResourceResponse shouldInterceptRequest(
                WebView view, WebResourceRequest request) {
            // Returns null for anything outside the asset loader's domain and path, so those
            // requests go to the network as usual.
            return assetLoader.shouldInterceptRequest(request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri url = request.getUrl();
            // Returning true cancels the navigation, so non-https schemes are blocked in every
            // frame.
            if (!"https".equalsIgnoreCase(url.getScheme())) return true;
            // https subframe navigations proceed without a host check.
            if (!request.isForMainFrame()) return false;
            String host = url.getHost();
            // Main-frame rule: embedded games may stay only on the asset host, and remote games
            // only on URLs GameTargetValidator accepts against the vendor host list. For example,
            // an embedded page trying to open a vendor site is cancelled.
            return !(embeddedGame
                    ? "appassets.androidplatform.net".equals(host)
                    : GameTargetValidator.isSecureVendorUrl(url.toString(), BuildConfig.ALLOWED_VENDOR_HOSTS));
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The context event is sent only to embedded pages served from the local origin.
            if (!embeddedGame || !url.startsWith(LOCAL_ASSET_ORIGIN)) return;
            // launchContextJson comes from JSONObject.toString, so it can be spliced in as an
            // object literal.
            view.evaluateJavascript("window.dispatchEvent(new CustomEvent('fishlobby:context',{detail:"
                    + launchContextJson + "}));", null);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Subresource failures are ignored, and even a main-frame failure only shows a toast
            // without closing the activity.
            if (request.isForMainFrame()) {
                Toast.makeText(GameActivity.this, "游戏页面加载失败", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Returning true keeps the app process alive after the renderer dies. The dead WebView
            // is then abandoned by finishing with container_error, which skips the pause script.
            finishWithReason("container_error");
            return true;
        }
    }

    /**
     * Methods are called on a WebView background thread, hence runOnUiThread for UI work.
     */
    private final class EmbeddedGameBridge {
        @JavascriptInterface
        public String getLaunchContext() {
            return launchContextJson;
        }

        @JavascriptInterface
        public void closeGame() {
            runOnUiThread(() -> finishWithReason("user_close"));
        }

        @JavascriptInterface
        public void reportError(String message) {
            runOnUiThread(() -> Toast.makeText(GameActivity.this,
                    "游戏异常：" + message, Toast.LENGTH_LONG).show());
        }
    }
}

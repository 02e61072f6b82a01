package com.obvaren.fishlobby;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

/** Starts MainActivity in Robolectric and plays the lobby's JavaScript: plugin calls posted to Capacitor's bridge. */
final class Lobby {
    private static int callbacks;

    private Lobby() {}

    static ActivityController<MainActivity> start() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Posts the message that Capacitor's JavaScript posts for a plugin call; returns its callback id. */
    static String post(MainActivity activity, String plugin, String method, String options) throws Exception {
        String id = String.valueOf(++callbacks);
        ((MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge"))
            .postMessage(new JSONObject().put("type", "message").put("callbackId", id).put("pluginId", plugin)
                .put("methodName", method).put("options", new JSONObject(options)).toString());
        return id;
    }

    /** Runs the main looper until the bridge evaluates the reply to that call in the lobby's WebView. */
    static JSONObject reply(MainActivity activity, String id) throws Exception {
        ShadowWebView view = shadowOf(activity.getBridge().getWebView());
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; ) {
            String script = view.getLastEvaluatedJavascript();
            if (script != null && script.contains("\"callbackId\":\"" + id + "\"")) {
                return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
            }
            if (looper.isIdle()) Thread.sleep(5);
            else looper.runOneTask();
        }
        throw new AssertionError("no reply to call " + id);
    }

    static JSONObject call(MainActivity activity, String plugin, String method, String options) throws Exception {
        return reply(activity, post(activity, plugin, method, options));
    }

    /** A request as the WebView hands it to its client. */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** What the lobby's WebView gets for a URL from MainActivity's WebViewClient. */
    static WebResourceResponse load(MainActivity lobby, String url, boolean mainFrame) {
        return shadowOf(lobby.getBridge().getWebView()).getWebViewClient()
            .shouldInterceptRequest(lobby.getBridge().getWebView(), request(url, mainFrame));
    }

    /** The lobby page that the bridge serves at its start URL. */
    static String index(MainActivity lobby) throws Exception {
        return body(load(lobby, "https://localhost/index.html", true));
    }

    static String body(WebResourceResponse response) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = response.getData()) { in.transferTo(out); }
        return out.toString(StandardCharsets.UTF_8);
    }
}

package com.obvaren.fishlobby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public class MainActivityTest {
    @Test
    public void launchServesTheBundledLobbyFullScreenWithThePluginsRegistered() throws Exception {
        MainActivity activity = Lobby.start().get();
        Bridge bridge = activity.getBridge();
        WebView view = bridge.getWebView();
        // updates() already returns an object right after setup, before any plugin call.
        assertNotNull(activity.updates());
        assertEquals("https://localhost", view.getUrl());
        assertTrue(Lobby.index(activity).contains("<title>FishLobby</title>"));
        for (String plugin : new String[] {"GameContainer", "FishGameAssets", "FishLobbyUpdate"}) {
            assertNotNull(plugin, bridge.getPlugin(plugin));
        }
        // Only the FLAG_FULLSCREEN bit is tested, so other window flags may be set as well.
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Test
    public void subFramesMayOnlyNavigateToAllowedVendorHostsOverHttps() {
        WebView view = Lobby.start().get().getBridge().getWebView();
        WebViewClient client = shadowOf(view).getWebViewClient();
        // false lets the sub-frame navigation go ahead; true blocks it, here for another host and
        // for plain http to an allowed host.
        assertFalse(client.shouldOverrideUrlLoading(view, Lobby.request("https://games.vendor-one.example/play", false)));
        assertTrue(client.shouldOverrideUrlLoading(view, Lobby.request("https://evil.example/play", false)));
        assertTrue(client.shouldOverrideUrlLoading(view, Lobby.request("http://games.vendor-one.example/play", false)));
    }
}

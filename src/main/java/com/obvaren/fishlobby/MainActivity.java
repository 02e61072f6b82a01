/*
 * Hosts the Capacitor bridge for the lobby. It registers the three plugins, and UpdateRuntime
 * decides whether the web root is an updated lobby directory or the bundled "public" assets.
 * GameAssetStore gets the first chance at every WebView request, and sub-frame navigation is
 * limited to allowed vendor hosts. The system bars are kept hidden, and UpdateRuntime is told
 * whether the app is in the foreground. Forty seconds after creation, UpdateRuntime may recover a
 * stalled lobby, and both the bridge and the asset store are pointed at the result.
 */
package com.obvaren.fishlobby;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.obvaren.fishlobby.ota.UpdateRuntime;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;
import com.getcapacitor.ServerPath;

import java.io.File;

public class MainActivity extends BridgeActivity {
    private UpdateRuntime updates;
    private GameAssetStore gameAssets;

    public UpdateRuntime updates() { return updates; }
    public GameAssetStore gameAssets() { return gameAssets; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The plugins and server path must be set before super.onCreate, because that is where the
        // bridge is built.
        registerPlugin(GameContainerPlugin.class);
        registerPlugin(FishGameAssetsPlugin.class);
        registerPlugin(FishLobbyUpdatePlugin.class);
        File lobby;
        try {
            updates = new UpdateRuntime(this);
            lobby = updates.bootLobby();
            // A null lobby means serving from the bundled assets; otherwise files come from the
            // lobby directory's absolute path.
            bridgeBuilder.setServerPath(lobby == null
                ? new ServerPath(ServerPath.PathType.ASSET_PATH, "public")
                : new ServerPath(ServerPath.PathType.BASE_PATH, lobby.getAbsolutePath()));
        } catch (Exception error) {
            Log.e("FishUpdates", "更新状态恢复失败，使用安装包内置大厅");
            bridgeBuilder.setServerPath(new ServerPath(ServerPath.PathType.ASSET_PATH, "public"));
            lobby = null;
        }
        gameAssets = new GameAssetStore(this, updates);
        gameAssets.setLobbyDirectory(lobby);
        super.onCreate(savedInstanceState);
        bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // A null answer means the store does not handle this URL, so Capacitor's default
                // handling serves it.
                WebResourceResponse response = gameAssets.intercept(request.getUrl());
                return response != null ? response : super.shouldInterceptRequest(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Sub-frame navigations may only go to allowed vendor hosts.
                if (!request.isForMainFrame()) {
                    // Returning true cancels the load, so a sub-frame that fails validation, for
                    // example a plain http URL, never navigates.
                    return !GameTargetValidator.isSecureVendorUrl(
                        request.getUrl().toString(),
                        BuildConfig.ALLOWED_VENDOR_HOSTS
                    );
                }
                return super.shouldOverrideUrlLoading(view, request);
            }
        });
        hideSystemBars();
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // This skips the work if the activity is already closing or was destroyed, or if
            // UpdateRuntime was never created.
            if (isFinishing() || isDestroyed() || updates == null) return;
            if (!updates.recoverStalledLobby()) return;
            File restored = updates.bootLobby();
            gameAssets.setLobbyDirectory(restored);
            // This repeats the onCreate choice of web root at runtime, using bundled assets when
            // no lobby was restored.
            if (restored == null) bridge.setServerAssetPath("public");
            else bridge.setServerBasePath(restored.getAbsolutePath());
        }, 40_000);
    }

    @Override
    public void onResume() {
        super.onResume();
        hideSystemBars();
        if (updates != null) updates.setForeground(true);
    }

    @Override
    public void onPause() {
        // Foreground is cleared before super.onPause, mirroring onResume, which sets it after
        // super.onResume.
        if (updates != null) updates.setForeground(false);
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) hideSystemBars();
    }

    private void hideSystemBars() {
        ImmersiveMode.apply(getWindow());
    }
}

/*
 * Serves the one supported embedded game's files to a WebView under a lease. prepare takes the
 * game directory from the update runtime, or falls back to bundled assets. It reads package.json
 * into a fixed set of allowed relative paths and returns a lease id. intercept answers only
 * vendor-host requests whose paths map into that set, and release clears the lease. A request
 * outside the set or a failed read marks the lease failed and reports it, after which ready no
 * longer signals readiness. Lease changes are synchronized, while intercept reads the volatile
 * fields without a lock.
 */
package com.obvaren.fishlobby;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;

import com.obvaren.fishlobby.ota.ReleaseManifest;
import com.obvaren.fishlobby.ota.UpdateRuntime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GameAssetStore {
    private final Context context;
    private final UpdateRuntime updates;
    /**
     * Null means no game is running. While set, it also blocks setLobbyDirectory.
     */
    private volatile String leaseId;
    /**
     * Relative paths such as "client/h5link/index.html". The set is empty whenever there is no
     * lease.
     */
    private volatile Set<String> paths = Collections.emptySet();
    /**
     * Null means the frame host page comes from bundled assets.
     */
    private volatile File lobbyDirectory;
    /**
     * Null means game files come from bundled assets under fish-factory/20004/.
     */
    private volatile File activeDirectory;
    private volatile boolean failed;

    public GameAssetStore(Context context, UpdateRuntime updates) {
        this.context = context.getApplicationContext();
        this.updates = updates;
    }

    public synchronized void setLobbyDirectory(File directory) {
        // Prevents the host page's source from changing in the middle of a game.
        if (leaseId != null) throw new IllegalStateException("游戏运行中不能切换大厅桥接资源");
        lobbyDirectory = directory;
    }

    public synchronized String prepare(String key) throws Exception {
        // Only "20004" is accepted, and a null key fails here too.
        if (!"20004".equals(key)) throw new IllegalArgumentException("不支持的内置游戏");
        if (leaseId != null) throw new IllegalStateException("游戏正在运行");
        // A missing runtime, or a null directory from startGame, falls back to bundled assets.
        activeDirectory = updates == null ? null : updates.startGame();
        failed = false;
        try {
            JSONObject manifest;
            try (InputStream input = open("package.json")) {
                manifest = new JSONObject(new String(read(input), StandardCharsets.UTF_8));
            }
            if (!key.equals(manifest.getString("gameKey"))) throw new IllegalStateException("内置游戏不匹配");
            Set<String> parsed = new HashSet<>();
            JSONArray files = manifest.getJSONArray("files");
            // The manifest must list between 1 and 20000 files.
            if (files.length() == 0 || files.length() > 20000) throw new IllegalStateException("游戏文件清单无效");
            for (int i = 0; i < files.length(); i++) {
                String path = files.getJSONObject(i).getString("path");
                ReleaseManifest.validPath(path);
                // A repeated path, such as two "file/a.png" entries, rejects the whole manifest.
                if (!parsed.add(path)) throw new IllegalStateException("游戏文件清单重复");
            }
            if (!parsed.contains("client/h5link/index.html")) throw new IllegalStateException("内置游戏不完整");
            // The path set is published before leaseId, so a reader that sees the lease also sees
            // its complete set.
            paths = Collections.unmodifiableSet(parsed);
            leaseId = UUID.randomUUID().toString();
            return leaseId;
        } catch (Exception e) {
            // Any failure undoes startGame, so the runtime is not left counting a game that never
            // started.
            if (updates != null) updates.endGame();
            activeDirectory = null;
            throw e;
        }
    }

    public synchronized void release(String lease) {
        // Ignoring unknown ids keeps a stale release from ending a newer game.
        if (lease == null || !lease.equals(leaseId)) return;
        leaseId = null;
        paths = Collections.emptySet();
        activeDirectory = null;
        if (updates != null) updates.endGame();
    }

    public synchronized void ready() {
        // Readiness is never reported after a failure in the current lease.
        if (leaseId == null || failed) return;
        if (updates != null) updates.gameReady();
    }

    private InputStream open(String relative) throws Exception {
        File directory = activeDirectory;
        if (directory == null) return context.getAssets().open("fish-factory/20004/" + relative);
        return new FileInputStream(new File(directory, relative));
    }

    public boolean isRunning() {
        return leaseId != null;
    }

    public WebResourceResponse intercept(Uri uri) {
        if (!"https".equals(uri.getScheme()) || !allowedHost(uri.getHost())) return null;
        String requestPath = uri.getPath();
        if (requestPath == null) return null;
        // The frame host page is served only while a lease exists, from the lobby directory if one
        // is set.
        if ("/__fish_native_game_host__/game-frame-host.html".equals(requestPath)) {
            if (leaseId == null) return missing();
            try {
                InputStream host = lobbyDirectory == null
                        ? context.getAssets().open("public/game-frame-host.html")
                        : new FileInputStream(new File(lobbyDirectory, "game-frame-host.html"));
                return response("text/html", host);
            } catch (Exception e) {
                return missing();
            }
        }
        final String relative;
        if (requestPath.startsWith("/fishlobby/game-client/")) {
            // Mapping examples: "/fishlobby/game-client/h5link/index.html" becomes
            // "client/h5link/index.html", and "/fishlobby/game-file/x.png" becomes "file/x.png".
            relative = "client/" + requestPath.substring("/fishlobby/game-client/".length());
        } else if (requestPath.startsWith("/fishlobby/game-file/")) {
            relative = "file/" + requestPath.substring("/fishlobby/game-file/".length());
        } else {
            // Other paths return null and go to the network.
            return null;
        }
        // One unlisted request fails the whole session, not just that response.
        if (leaseId == null || !paths.contains(relative)) {
            Log.w("FishGameAssets", "资源未收录: " + relative);
            failed = true;
            if (updates != null) updates.gameFailed();
            return missing();
        }
        try {
            String extension = MimeTypeMap.getFileExtensionFromUrl(requestPath);
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            // js and json get fixed types regardless of MimeTypeMap's answer.
            if ("js".equals(extension)) mime = "application/javascript";
            if ("json".equals(extension)) mime = "application/json";
            return response(mime == null ? "application/octet-stream" : mime, open(relative));
        } catch (Exception e) {
            failed = true;
            if (updates != null) updates.gameFailed();
            Log.w("FishGameAssets", "资源读取失败: " + relative);
            return missing();
        }
    }

    private boolean allowedHost(String host) {
        // Entries are not trimmed, so a host must equal one entry exactly as written.
        for (String allowed : BuildConfig.ALLOWED_VENDOR_HOSTS.split(",")) {
            if (allowed.equals(host)) return true;
        }
        return false;
    }

    private static WebResourceResponse response(String mime, InputStream data) {
        // no-store keeps the WebView from caching one lease's files.
        return new WebResourceResponse(mime, "UTF-8", 200, "OK",
                Collections.singletonMap("Cache-Control", "no-store"), data);
    }

    private static WebResourceResponse missing() {
        return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found",
                Collections.singletonMap("Cache-Control", "no-store"),
                new ByteArrayInputStream(new byte[0]));
    }

    /**
     * Buffers the whole stream, throwing once more than 4,194,304 bytes (4 MiB) have been read.
     * For example, a 5 MB package.json fails partway through.
     */
    private static byte[] read(InputStream data) throws java.io.IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int count;
        while ((count = data.read(buffer)) != -1) {
            output.write(buffer, 0, count);
            if (output.size() > 4_194_304) throw new IllegalStateException("清单过大");
        }
        return output.toByteArray();
    }
}

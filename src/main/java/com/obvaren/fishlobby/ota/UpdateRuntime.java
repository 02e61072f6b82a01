/*
 * Keeps per-process update state for two artifact kinds, the lobby web bundle and the game bundle,
 * in shared preferences plus a releases directory. check asks the resolver about each kind and
 * holds offers in memory; stage downloads, verifies and records one as staged; bootLobby or
 * startGame later promote it to active, remember the old active as previous and mark it pending. A
 * pending release is confirmed by markReady or a ready game session, and otherwise rolled back,
 * including at the next construction. Network fetches run outside the lock, while pointer changes
 * happen under it.
 */
package com.obvaren.fishlobby.ota;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipException;

import org.json.JSONArray;
import org.json.JSONObject;

/** 同一进程串行维护更新状态，防止大厅和游戏并发改写版本指针。 */
public final class UpdateRuntime { public static final String LOBBY = "lobby-web"; public static final String GAME = "cocos-game";
    /**
     * Preference keys are "<type>.<field>" with fields staged, active, previous, pending, failed
     * and revision; an empty string means unset, which status reports as "factory". candidates
     * maps release id to resolver data tagged with artifact_type.
     */
    private final SharedPreferences state; private final File releases; private final JSONObject config; private final JSONObject factoryLobby; private final Map<String, JSONObject> candidates = new HashMap<>();
    /**
     * verified caches directory names that already passed verify, so each release is checked once
     * per process. gameRunning and foreground are volatile because the predicate handed to
     * ReleaseFiles reads them without holding the lock.
     */
    private final Set<String> verified = Collections.synchronizedSet(new HashSet<>()); private final ReleaseFiles network; private volatile boolean gameRunning = false, foreground = true; private boolean gameReady = false, gameFailed = false; private long lastCheck; private String phase = "idle";
    /**
     * The factory lobby version is copied into config so every ReleaseManifest built from config
     * carries it.
     */
    public UpdateRuntime(Context context) throws Exception { config = new JSONObject(read(context.getAssets().open("fish-update-config.json"))); factoryLobby = new JSONObject(read(context.getAssets().open("public/build-info.json"))); config.put("factoryLobbyVersion", factoryLobby.getString("version")); state = context.getSharedPreferences("fish-updates-v2", Context.MODE_PRIVATE); releases = new File(context.getFilesDir(), "fish-ota/releases");
        // The downloader receives the allowed host set and a condition that is true while a game
        // runs or the app is in the background.
        Set<String> hosts = new HashSet<>(); JSONArray source = config.getJSONArray("allowedHosts"); for (int i = 0; i < source.length(); i++) hosts.add(source.getString(i)); network = new ReleaseFiles(hosts, () -> gameRunning || !foreground);
        // The installation id is created once and sent as installation_id on every check.
        if (!state.contains("installation")) commit(state.edit().putString("installation", UUID.randomUUID().toString()));
        // A release still pending at startup was activated but never confirmed before the process
        // ended, so it is rolled back; clean then deletes directories that no pointer names.
        for (String type : new String[] { LOBBY, GAME }) if (!get(type, "pending").isEmpty()) rollback(type); clean(); }
    private String get(String type, String field) { return state.getString(type + "." + field, ""); }
    /**
     * commit is synchronous; a failed write throws so the flow never continues on pointers that
     * were not saved.
     */
    private static void commit(SharedPreferences.Editor editor) { if (!editor.commit()) throw new IllegalStateException("无法保存更新状态"); }
    /**
     * Returns null when no downloaded lobby release passes verification.
     */
    public synchronized File bootLobby() { activate(LOBBY); return validActive(LOBBY); }
    /**
     * Throws if a game is already running; any download in flight is cancelled before the game
     * pointers change.
     */
    public synchronized File startGame() { if (gameRunning) throw new IllegalStateException("已有游戏运行"); gameRunning = true; gameReady = false; gameFailed = false; network.cancel(); activate(GAME); return validActive(GAME); }
    /**
     * The else binds to the inner if: a pending game release is confirmed only if the session
     * reported ready and never failed, so a session calling gameReady then gameFailed is rolled
     * back.
     */
    public synchronized void endGame() { if (!get(GAME, "pending").isEmpty()) if (gameReady && !gameFailed) confirmReady(GAME); else rollback(GAME); gameRunning = false; }
    public synchronized void gameFailed() { gameFailed = true; } public synchronized void gameReady() { gameReady = true; }
    /**
     * The staged release is verified again before promotion; on failure it is recorded as failed
     * and active stays as it was. Example: active A, staged B gives previous A, active B, pending
     * B, staged removed.
     */
    private void activate(String type) { String staged = get(type, "staged"); if (staged.isEmpty()) return; if (!verify(new File(releases, staged), type)) { commit(state.edit().remove(type + ".staged").putString(type + ".failed", staged)); phase = "rolled_back"; return; } commit(state.edit().putString(type + ".previous", get(type, "active")).putString(type + ".active", staged).putString(type + ".pending", staged).remove(type + ".staged")); }
    /**
     * At most two rollbacks happen. Example: active B fails, so failed becomes B and active
     * becomes A; if A also fails, previous was already cleared, so active becomes empty and null
     * is returned.
     */
    private File validActive(String type) { String active = get(type, "active"); if (active.isEmpty()) return null; if (verify(new File(releases, active), type)) return new File(releases, active); rollback(type); String fallback = get(type, "active"); if (fallback.isEmpty()) return null; if (verify(new File(releases, fallback), type)) return new File(releases, fallback); rollback(type); return null; }
    /**
     * The manifest saved inside the directory must name that directory, its files must match, and
     * a lobby build must also agree with the factory build info; any exception counts as not
     * verified.
     */
    private boolean verify(File directory, String type) { if (verified.contains(directory.getName())) return true; try { ReleaseManifest remote = new ReleaseManifest(new JSONObject(read(new FileInputStream(new File(directory, ".verified-manifest.json")))), config, type); if (!directory.getName().equals(remote.id)) return false; ReleaseFiles.verifyDirectory(directory, remote); if (LOBBY.equals(type)) ReleaseManifest.validateLobbyBuild(new JSONObject(read(new FileInputStream(new File(directory, "build-info.json")))), factoryLobby, remote.value.getString("version")); verified.add(remote.id); return true; } catch (Exception ignored) { return false; } }
    /**
     * If previous is unset, active becomes empty, which falls back to the factory build.
     */
    private void rollback(String type) { commit(state.edit().putString(type + ".failed", get(type, "active")).putString(type + ".active", get(type, "previous")).remove(type + ".previous").remove(type + ".pending")); phase = "rolled_back"; }
    /**
     * While a lobby release is pending, phase reports pending_boot instead of the stored phase.
     */
    public synchronized JSONObject status() throws Exception { JSONObject value = new JSONObject(); String pending = get(LOBBY, "pending"); value.put("phase", pending.isEmpty() ? phase : "pending_boot"); value.put("activeReleaseId", get(LOBBY, "active").isEmpty() ? "factory" : get(LOBBY, "active")); if (!pending.isEmpty()) value.put("candidateReleaseId", pending); value.put("gameReleaseId", get(GAME, "active").isEmpty() ? "factory" : get(GAME, "active")); value.put("stagedLobbyReleaseId", get(LOBBY, "staged")); value.put("stagedGameReleaseId", get(GAME, "staged")); value.put("gameRunning", gameRunning); return value; }
    /**
     * Only the lobby is confirmed here, and only for the exact pending id; null or stale ids are
     * ignored.
     */
    public synchronized void markReady(String releaseId) { if (releaseId != null && !releaseId.isEmpty() && releaseId.equals(get(LOBBY, "pending"))) confirmReady(LOBBY); }
    private void confirmReady(String type) { commit(state.edit().remove(type + ".pending")); phase = "ready"; }
    /**
     * Returns null when gated; lastCheck is set before any fetch, so a failed check also waits 60
     * seconds before the next.
     */
    public JSONObject check() throws Exception { synchronized (this) { if (gameRunning || !foreground || !config.optBoolean("enabled") || System.currentTimeMillis() - lastCheck < 60000) return null; lastCheck = System.currentTimeMillis(); } for (String type : new String[] { LOBBY, GAME }) { Uri.Builder query = Uri.parse(config.getString("resolverUrl")).buildUpon(); for (String key : new String[] { "environment", "profile", "channel" }) query.appendQueryParameter(key, config.getString(key));
            // A non-zero code throws and ends the whole check, skipping any kind not yet queried.
            // Old offers of this kind are dropped first, so an empty data clears them; lobby
            // offers older than the factory version are ignored. current_revision is the revision
            // last staged.
            query.appendQueryParameter("platform", "android").appendQueryParameter("artifact_type", type).appendQueryParameter("game_key", GAME.equals(type) ? "20004" : "").appendQueryParameter("installation_id", state.getString("installation", "")).appendQueryParameter("shell_version", config.getString("shellVersion")).appendQueryParameter("current_revision", Long.toString(state.getLong(type + ".revision", 0))); JSONObject response = new JSONObject(new String(network.fetch(query.toString(), 64 * 1024), StandardCharsets.UTF_8)); if (response.optInt("code", -1) != 0) throw new IOException("更新检查失败"); JSONObject data = response.optJSONObject("data"); synchronized (this) { candidates.values().removeIf(candidate -> type.equals(candidate.optString("artifact_type"))); } if (data != null && (!LOBBY.equals(type) || ReleaseManifest.versionAtLeast(data.getString("version"), factoryLobby.getString("version")))) { data.put("artifact_type", type); synchronized (this) { candidates.put(data.getString("release_id"), data); } } }
        // Returns the first offer not already staged, active or failed; HashMap order decides
        // which kind wins when both qualify.
        synchronized (this) { for (JSONObject candidate : candidates.values()) { String type = candidate.getString("artifact_type"), id = candidate.getString("release_id"); if (!id.equals(get(type, "staged")) && !id.equals(get(type, "active")) && !id.equals(get(type, "failed"))) return new JSONObject().put("releaseId", id).put("version", candidate.getString("version")).put("activation", LOBBY.equals(type) ? "cold_start" : "after_game"); } return null; } }
    /**
     * Only SecurityException or ZipException mark the release failed and drop the offer; other
     * errors such as network failures leave it available for a retry.
     */
    public void stage(String releaseId) throws Exception { try { stageCandidate(releaseId); } catch (Exception error) { synchronized (this) { JSONObject candidate = candidates.get(releaseId); if (candidate != null && (error instanceof SecurityException || error instanceof ZipException)) { commit(state.edit().putString(candidate.getString("artifact_type") + ".failed", releaseId)); candidates.remove(releaseId); } phase = gameRunning || !foreground ? "idle" : "failed"; } throw error; } }
    /**
     * The manifest hash must match the resolver's, and its revision must equal the offered one and
     * exceed the stored one, so an equal or older revision is refused. clean runs before measuring
     * so dead directories are not counted: with 30 MB cached, 20 MB of files and a 10 MB archive,
     * maxCacheBytes must be at least 60 MB. Game and foreground are checked again after install
     * because either can change during the download.
     */
    private void stageCandidate(String releaseId) throws Exception { JSONObject candidate; synchronized (this) { if (gameRunning) throw new IOException("游戏运行中，暂缓更新"); candidate = candidates.get(releaseId); phase = "downloading"; } if (candidate == null) throw new SecurityException("未知更新候选版本"); byte[] raw = network.fetch(candidate.getString("manifest_url"), 4 * 1024 * 1024); if (!ReleaseFiles.sha(raw).equals(candidate.getString("manifest_sha256"))) throw new SecurityException("更新清单校验失败"); JSONObject json = new JSONObject(new String(raw, StandardCharsets.UTF_8)); ReleaseManifest manifest = new ReleaseManifest(json, config, candidate.getString("artifact_type")); if (!releaseId.equals(manifest.id) || manifest.revision != candidate.getLong("revision") || manifest.revision <= state.getLong(manifest.scope + ".revision", 0)) throw new SecurityException("更新版本不匹配或已失效"); synchronized (this) { clean(); } if (directorySize(releases) + manifest.totalBytes + manifest.value.getJSONObject("archive").getLong("size") > config.getLong("maxCacheBytes")) throw new IOException("缓存空间不足，保留现有资源"); File directory = network.install(manifest, json, releases); if (!verify(directory, manifest.scope)) { ReleaseFiles.remove(directory); throw new SecurityException("大厅更新构建校验失败，保留安装包内置版本"); } synchronized (this) { if (gameRunning || !foreground) { ReleaseFiles.remove(directory); phase = "idle"; throw new IOException("当前暂缓资源更新"); } commit(state.edit().putString(manifest.scope + ".staged", releaseId).putLong(manifest.scope + ".revision", manifest.revision)); phase = "staged"; candidates.remove(releaseId); } }
    /**
     * Changes no state; only throws unless the id is staged for either kind.
     */
    public synchronized void schedule(String releaseId) { if (!releaseId.equals(get(LOBBY, "staged")) && !releaseId.equals(get(GAME, "staged"))) throw new IllegalStateException("版本未完成校验"); }
    /**
     * Going to the background cancels downloads in flight.
     */
    public synchronized void close() { network.cancel(); } public synchronized void setForeground(boolean value) { foreground = value; if (!value) network.cancel(); }
    /**
     * Returns true only when a pending lobby release was rolled back.
     */
    public synchronized boolean recoverStalledLobby() { if (gameRunning || get(LOBBY, "pending").isEmpty()) return false; rollback(LOBBY); return true; }
    /**
     * failed is not kept, so directories of failed releases are deleted; callers hold the lock.
     */
    private void clean() { Set<String> keep = new HashSet<>(); for (String type : new String[] { LOBBY, GAME }) for (String field : new String[] { "active", "previous", "pending", "staged" }) keep.add(get(type, field)); File[] entries = releases.listFiles(); if (entries != null) for (File entry : entries) if (!keep.contains(entry.getName())) ReleaseFiles.remove(entry); }
    /**
     * listFiles returns null for a plain file or missing path, and length of a missing path is 0.
     */
    private static long directorySize(File file) { File[] children = file.listFiles(); if (children == null) return file.length(); long total = 0; for (File child : children) total += directorySize(child); return total; }
    /**
     * Input above 4 MB throws; the stream is always closed.
     */
    private static String read(InputStream input) throws Exception { try (InputStream stream = input; ByteArrayOutputStream out = new ByteArrayOutputStream()) { byte[] buffer = new byte[8192]; for (int read; (read = stream.read(buffer)) != -1; ) { out.write(buffer, 0, read); if (out.size() > 4 * 1024 * 1024) throw new IOException("配置过大"); } return new String(out.toByteArray(), StandardCharsets.UTF_8); } } }

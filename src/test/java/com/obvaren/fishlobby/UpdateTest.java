/*
 * Runs the FishLobbyUpdate and FishGameAssets plugins against an update server started as a
 * separate Java process, with release folders built in a temporary folder. serve launches that
 * server and blocks until it reports it is listening; the helpers then call check,
 * downloadAndStage, scheduleActivation, markReady and getStatus through the bridge. restart
 * destroys one MainActivity and starts a new one to model a cold start, so any state that survives
 * lives in the app's files directory, such as fish-ota/releases. The @After hook stops the server
 * process so that the next test can start its own.
 */
package com.obvaren.fishlobby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/** The update jobs through the lobby's bridge, against the stand-in update server in stubs/ serving folders written here. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public class UpdateTest {
    /**
     * Base64 text of the signing key handed to the server; releases signed with it pass, while the
     * foreign-signature test passes a key file of its own instead.
     */
    private static final String DEV_KEY = "stubs/dev-signing-key.pk8.b64";
    /**
     * Release ids as the server lists them and as the tests expect them back from check and
     * getStatus.
     */
    private static final String LOBBY = "lobby-0.3.4";
    private static final String GAME = "fish-20004-r2";

    @Rule
    public TemporaryFolder folders = new TemporaryFolder();
    /**
     * Null until serve runs, which is why stopServer checks it.
     */
    private Process server;

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            server.destroy();
            // waitFor makes sure the process has exited before the next test starts another one.
            server.waitFor();
        }
    }

    /** Starts the stand-in with releases given as artifact type, id, version, revision and folder. */
    private void serve(String key, String... releases) throws Exception {
        // The server runs from source on the test JVM's own java launcher; its arguments are the
        // TLS key store and its password, the signing key and the app's update config, followed by
        // five values for each release.
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
            "stubs/UpdateServer.java", "target/stub-tls.p12", "changeit", key, "src/main/assets/fish-update-config.json"));
        command.addAll(Arrays.asList(releases));
        // stderr is merged into stdout, so one reader sees every line and the process cannot stall
        // on a full error pipe.
        server = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // Blocks until a line contains listening, so requests made after serve returns find the
        // server up.
        for (String line = output.readLine(); !line.contains("listening"); line = output.readLine()) {
            if (line == null) throw new AssertionError("update server did not start");
        }
    }

    /**
     * Files come as path and content pairs; parent folders are created so nested paths such as
     * client/h5link/index.html can be written.
     */
    private String folder(String... files) throws Exception {
        File folder = folders.newFolder();
        for (int i = 0; i < files.length; i += 2) {
            File file = new File(folder, files[i]);
            file.getParentFile().mkdirs();
            Files.writeString(file.toPath(), files[i + 1]);
        }
        return folder.getPath();
    }

    /**
     * A lobby build whose index title differs from the bundled lobby's, so the page served shows
     * which build is active; build-info.json gives version 0.3.4 for android.
     */
    private String lobbyBuild() throws Exception {
        return folder("index.html", "<title>Lobby 0.3.4</title>",
            "game-frame-host.html", "<iframe src=\"/fishlobby/game-client/h5link/index.html\"></iframe>",
            "build-info.json", "{\"version\":\"0.3.4\",\"platform\":\"android\",\"environment\":\"production\","
                + "\"profile\":\"partner-jp\",\"builtAt\":\"2026-12-15T00:00:00.000Z\"}");
    }

    /**
     * A game build whose package.json lists only the client page, so the game file that
     * GameAssetsTest loads is absent from it.
     */
    private String gameBuild() throws Exception {
        return folder("package.json", "{\"gameKey\":\"20004\",\"files\":[{\"path\":\"client/h5link/index.html\"}]}",
            "client/h5link/index.html", "<title>Fish 20004 r2</title>");
    }

    /**
     * Fails with the whole reply as its message unless success is true; returns data, or an empty
     * object when there is none, so callers can test for optional fields.
     */
    private static JSONObject ok(JSONObject reply) throws Exception {
        assertTrue(reply.toString(), reply.getBoolean("success"));
        return reply.has("data") ? reply.optJSONObject("data") : new JSONObject();
    }

    private static JSONObject check(MainActivity lobby) throws Exception {
        return ok(Lobby.call(lobby, "FishLobbyUpdate", "check", "{}"));
    }

    private static JSONObject update(MainActivity lobby, String method, String releaseId) throws Exception {
        return Lobby.call(lobby, "FishLobbyUpdate", method, "{releaseId:'" + releaseId + "'}");
    }

    private static JSONObject status(MainActivity lobby) throws Exception {
        return ok(Lobby.call(lobby, "FishLobbyUpdate", "getStatus", "{}"));
    }

    /** A cold start: the running MainActivity goes away and a new one launches. */
    private static ActivityController<MainActivity> restart(ActivityController<MainActivity> running) {
        // The old activity goes through pause, stop and destroy before the next one starts, as it
        // would at a real cold start.
        running.pause().stop().destroy();
        return Lobby.start();
    }

    /**
     * Expects check to offer the lobby release, then downloads and stages it without scheduling
     * it; the caller must have served that release first.
     */
    private static ActivityController<MainActivity> stagedLobby() throws Exception {
        ActivityController<MainActivity> started = Lobby.start();
        assertEquals(LOBBY, check(started.get()).getJSONObject("candidate").getString("releaseId"));
        ok(update(started.get(), "downloadAndStage", LOBBY));
        return started;
    }

    private MainActivity stagedGame() throws Exception {
        // Serves revision 2 of game 20004 as a cocos-game release; check offers it with activation
        // after_game, so it takes effect at the next prepare rather than at a lobby restart.
        serve(DEV_KEY, "cocos-game", GAME, "2.0.0", "2", gameBuild());
        MainActivity lobby = Lobby.start().get();
        assertEquals("after_game", check(lobby).getJSONObject("candidate").getString("activation"));
        ok(update(lobby, "downloadAndStage", GAME));
        return lobby;
    }

    @Test
    public void getStatusAndCheckOfferTheResolversNewerLobby() throws Exception {
        serve(DEV_KEY, "lobby-web", LOBBY, "0.3.4", "1", lobbyBuild());
        MainActivity lobby = Lobby.start().get();
        JSONObject status = status(lobby);
        // Before any update the phase is idle, the bundled lobby is active as factory, and no game
        // is running.
        assertEquals("idle", status.getString("phase"));
        assertEquals("factory", status.getString("activeReleaseId"));
        assertFalse(status.getBoolean("gameRunning"));
        JSONObject candidate = check(lobby).getJSONObject("candidate");
        assertEquals(LOBBY, candidate.getString("releaseId"));
        assertEquals("0.3.4", candidate.getString("version"));
        // A lobby release activates on cold_start, unlike the game release's after_game.
        assertEquals("cold_start", candidate.getString("activation"));
    }

    @Test
    public void stagedLobbyIsScheduledActivatedAtTheNextColdStartAndConfirmed() throws Exception {
        serve(DEV_KEY, "lobby-web", LOBBY, "0.3.4", "1", lobbyBuild());
        ActivityController<MainActivity> first = stagedLobby();
        assertEquals(LOBBY, status(first.get()).getString("stagedLobbyReleaseId"));
        // Scheduling an id that was never staged is refused with UPDATE_NOT_READY.
        assertEquals("UPDATE_NOT_READY", update(first.get(), "scheduleActivation", "lobby-9.9.9").getJSONObject("error").getString("code"));
        ok(update(first.get(), "scheduleActivation", LOBBY));
        MainActivity next = restart(first).get();
        // After the restart the bridge serves the staged build's index instead of the bundled one.
        assertEquals("<title>Lobby 0.3.4</title>", Lobby.index(next));
        JSONObject status = status(next);
        // pending_boot means the new lobby runs but is unconfirmed; markReady moves it to ready,
        // after which check no longer offers it.
        assertEquals("pending_boot", status.getString("phase"));
        assertEquals(LOBBY, status.getString("activeReleaseId"));
        assertEquals(LOBBY, status.getString("candidateReleaseId"));
        ok(update(next, "markReady", LOBBY));
        assertEquals("ready", status(next).getString("phase"));
        assertFalse(check(next).has("candidate"));
    }

    @Test
    public void stagedGameIsActiveAtTheNextPrepareAndKeptWhenReady() throws Exception {
        MainActivity lobby = stagedGame();
        // Opening the lease switches to the staged game, so the client page now comes from its
        // folder.
        String lease = GameAssetsTest.prepare(lobby);
        assertEquals("<title>Fish 20004 r2</title>", Lobby.body(Lobby.load(lobby, GameAssetsTest.CLIENT_PAGE, false)));
        assertTrue(status(lobby).getBoolean("gameRunning"));
        ok(Lobby.call(lobby, "FishGameAssets", "ready", "{}"));
        ok(Lobby.call(lobby, "FishGameAssets", "release", "{leaseId:'" + lease + "'}"));
        // Only listed files were loaded before ready and release, so the staged game release is
        // kept.
        assertEquals(GAME, status(lobby).getString("gameReleaseId"));
    }

    @Test
    public void stagedGameIsRolledBackWhenAnAssetFailed() throws Exception {
        MainActivity lobby = stagedGame();
        String lease = GameAssetsTest.prepare(lobby);
        // The game file is missing from the staged build and answers 404; that failed asset makes
        // release roll back to factory even though ready was sent.
        assertEquals(404, Lobby.load(lobby, GameAssetsTest.GAME_FILE, false).getStatusCode());
        ok(Lobby.call(lobby, "FishGameAssets", "ready", "{}"));
        ok(Lobby.call(lobby, "FishGameAssets", "release", "{leaseId:'" + lease + "'}"));
        assertEquals("factory", status(lobby).getString("gameReleaseId"));
    }

    @Test
    public void unconfirmedLobbyIsRolledBackAfter40SecondsAndAtTheNextStart() throws Exception {
        serve(DEV_KEY, "lobby-web", LOBBY, "0.3.4", "1", lobbyBuild());
        ActivityController<MainActivity> next = restart(stagedLobby());
        assertEquals("<title>Lobby 0.3.4</title>", Lobby.index(next.get()));
        // Advancing the clock 40 seconds without markReady rolls the lobby back in the same
        // process, and the page served returns to the bundled lobby.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        assertEquals("factory", status(next.get()).getString("activeReleaseId"));
        assertEquals("rolled_back", status(next.get()).getString("phase"));
        assertTrue(Lobby.index(next.get()).contains("<title>FishLobby</title>"));
    }

    @Test
    public void pendingLobbyLeftAtStartupIsRolledBackAndItsFolderDeleted() throws Exception {
        serve(DEV_KEY, "lobby-web", LOBBY, "0.3.4", "1", lobbyBuild());
        // The first restart activates the staged lobby; the second finds it still unconfirmed,
        // rolls back to factory and deletes its release folder.
        ActivityController<MainActivity> booted = restart(stagedLobby());
        File folder = new File(booted.get().getFilesDir(), "fish-ota/releases/" + LOBBY);
        assertTrue(folder.isDirectory());
        MainActivity after = restart(booted).get();
        assertEquals("factory", status(after).getString("activeReleaseId"));
        assertTrue(Lobby.index(after).contains("<title>FishLobby</title>"));
        assertFalse(folder.exists());
    }

    @Test
    public void releaseWithAForeignSignatureIsRejectedAndNeverOfferedAgain() throws Exception {
        // A freshly generated Ed25519 key, unknown to the app, signs what the server sends.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("Ed25519");
        File foreign = folders.newFile();
        Files.writeString(foreign.toPath(), Base64.getEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded()));
        serve(foreign.getPath(), "lobby-web", LOBBY, "0.3.4", "1", lobbyBuild());
        ActivityController<MainActivity> first = Lobby.start();
        assertEquals(LOBBY, check(first.get()).getJSONObject("candidate").getString("releaseId"));
        // check still offers the candidate, but staging fails on the signature.
        assertEquals("UPDATE_NOT_READY", update(first.get(), "downloadAndStage", LOBBY).getJSONObject("error").getString("code"));
        // After a cold start the refused release is no longer offered, so the refusal outlasts the
        // restart.
        assertFalse(check(restart(first).get()).has("candidate"));
    }

    @Test
    public void pausingStopsChecksAndDownloads() throws Exception {
        serve(DEV_KEY, "lobby-web", LOBBY, "0.3.4", "1", lobbyBuild());
        ActivityController<MainActivity> app = Lobby.start();
        // While paused, check returns no candidate and downloads are refused; resume restores
        // both.
        app.pause();
        assertFalse(check(app.get()).has("candidate"));
        app.resume();
        assertEquals(LOBBY, check(app.get()).getJSONObject("candidate").getString("releaseId"));
        app.pause();
        assertEquals("UPDATE_NOT_READY", update(app.get(), "downloadAndStage", LOBBY).getJSONObject("error").getString("code"));
        app.resume();
        ok(update(app.get(), "downloadAndStage", LOBBY));
    }
}

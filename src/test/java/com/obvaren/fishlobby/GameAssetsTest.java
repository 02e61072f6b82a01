/*
 * Drives the FishGameAssets plugin through the lobby's bridge and checks what MainActivity's
 * WebViewClient then serves for game URLs. A prepare call for game key 20004 opens a lease, and
 * only while it is open are the frame host page, client page and listed game file served; a
 * release call with the lease id closes it again. The first test follows the order prepare, load,
 * ready, release. The static prepare helper is also used by UpdateTest to open a lease against a
 * staged game.
 */
package com.obvaren.fishlobby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Each test class that starts MainActivity names this shadow, because the bridge looks up the
 * service worker controller while the activity is set up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public class GameAssetsTest {
    /**
     * The three URLs form one chain: the host page links to the client page, which links to the
     * game file, and the first test checks that each body contains the next path.
     */
    static final String HOST_PAGE = "https://games.vendor-one.example/__fish_native_game_host__/game-frame-host.html";
    static final String CLIENT_PAGE = "https://games.vendor-one.example/fishlobby/game-client/h5link/index.html";
    /**
     * The game file sits on a second host, so interception is not limited to the host that serves
     * the pages.
     */
    static final String GAME_FILE = "https://cdn.vendor-two.example/fishlobby/game-file/game.json";

    private MainActivity lobby;

    @Before
    public void startLobby() {
        // Each test gets its own MainActivity from Lobby.start, already set up.
        lobby = Lobby.start().get();
    }

    static String prepare(MainActivity lobby) throws Exception {
        // Returns the lease id from the reply's data object; getJSONObject throws if prepare
        // answered with an error instead, so a failed prepare fails the calling test at once.
        return Lobby.call(lobby, "FishGameAssets", "prepare", "{gameKey:'20004'}").getJSONObject("data").getString("leaseId");
    }

    @Test
    public void leaseServesTheFrameHostAndListedFactoryFilesUntilReleased() throws Exception {
        String lease = prepare(lobby);
        // false marks the request as a sub-frame load, as an iframe inside the lobby would make
        // it.
        WebResourceResponse host = Lobby.load(lobby, HOST_PAGE, false);
        assertEquals(200, host.getStatusCode());
        assertEquals("text/html", host.getMimeType());
        assertTrue(Lobby.body(host).contains("/fishlobby/game-client/h5link/index.html"));
        WebResourceResponse page = Lobby.load(lobby, CLIENT_PAGE, false);
        assertEquals("text/html", page.getMimeType());
        assertTrue(Lobby.body(page).contains("/fishlobby/game-file/game.json"));
        WebResourceResponse file = Lobby.load(lobby, GAME_FILE, false);
        assertEquals("application/json", file.getMimeType());
        assertEquals("Fish 20004", new JSONObject(Lobby.body(file)).getString("title"));
        // ready is sent before release, the order UpdateTest also uses when it decides whether to
        // keep or roll back a staged game.
        assertTrue(Lobby.call(lobby, "FishGameAssets", "ready", "{}").getBoolean("success"));
        assertTrue(Lobby.call(lobby, "FishGameAssets", "release", "{leaseId:'" + lease + "'}").getBoolean("success"));
        // After release the same URLs answer 404 rather than null, so the client still claims
        // these paths but refuses to serve them.
        assertEquals(404, Lobby.load(lobby, HOST_PAGE, false).getStatusCode());
        assertEquals(404, Lobby.load(lobby, CLIENT_PAGE, false).getStatusCode());
    }

    @Test
    public void leaseRulesAndRefusals() throws Exception {
        // Only key 20004 has assets here, so 20005 is refused with the same error code that a
        // second lease gets.
        JSONObject unsupported = Lobby.call(lobby, "FishGameAssets", "prepare", "{gameKey:'20005'}");
        assertEquals("GAME_ASSETS_UNAVAILABLE", unsupported.getJSONObject("error").getString("code"));
        prepare(lobby);
        // A second prepare while the first lease is still open is refused.
        JSONObject second = Lobby.call(lobby, "FishGameAssets", "prepare", "{gameKey:'20004'}");
        assertEquals("GAME_ASSETS_UNAVAILABLE", second.getJSONObject("error").getString("code"));
        // null means the client does not intercept at all: another host and plain http on the
        // vendor host both fall through to the WebView.
        assertNull(Lobby.load(lobby, "https://evil.example/fishlobby/game-client/h5link/index.html", false));
        assertNull(Lobby.load(lobby, "http://games.vendor-one.example/fishlobby/game-client/h5link/index.html", false));
        // A stale id and a missing id must both leave the open lease in place, which the 200 below
        // confirms.
        Lobby.call(lobby, "FishGameAssets", "release", "{leaseId:'stale'}");
        Lobby.call(lobby, "FishGameAssets", "release", "{}");
        assertEquals(200, Lobby.load(lobby, CLIENT_PAGE, false).getStatusCode());
        // Inside an open lease, a path the game does not list still answers 404.
        assertEquals(404, Lobby.load(lobby, "https://games.vendor-one.example/fishlobby/game-client/cheat.js", false).getStatusCode());
    }
}

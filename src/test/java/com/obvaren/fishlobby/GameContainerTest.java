/*
 * Exercises the GameContainer plugin: the lobby posts open, the plugin starts GameActivity for a
 * result, and the test builds that activity from the captured intent. Helpers find the game's
 * WebView as the first child of its root layout and the close button as the second child.
 * closedWith hands the finished activity's result back to MainActivity, then reads the reason that
 * the still-pending open call resolves with. The tests cover back, a bridge close, the
 * confirmation dialog, a renderer crash and forceClose, and they check that refused options never
 * start an activity.
 */
package com.obvaren.fishlobby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public class GameContainerTest {
    /**
     * A vendor launch, with an https URL on an allowed vendor host plus gameId and orientation;
     * four tests share it as their launch.
     */
    private static final String VENDOR = "{mode:'vendor_web',url:'https://games.vendor-one.example/fish?room=3',gameId:7,orientation:'portrait'}";

    private MainActivity lobby;
    /**
     * Callback id of the open call, kept because its reply only arrives once the game has closed.
     */
    private String openCall;
    /**
     * The captured start request; closedWith feeds its intent back to the lobby together with the
     * game's result.
     */
    private ShadowActivity.IntentForResult started;

    @Before
    public void startLobby() {
        lobby = Lobby.start().get();
    }

    /** The lobby calls GameContainer.open, and the GameActivity that the plugin asks for starts. */
    private GameActivity open(String options) throws Exception {
        // post rather than call, since open does not reply until the game ends.
        openCall = Lobby.post(lobby, "GameContainer", "open", options);
        // Polls for up to 30 seconds, draining the main looper each round, because the plugin may
        // start the activity only after work it posted there has run.
        for (long end = System.currentTimeMillis() + 30_000; started == null; Thread.sleep(5)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no game started");
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(lobby).getNextStartedActivityForResult();
        }
        assertEquals(GameActivity.class.getName(), started.intent.getComponent().getClassName());
        // setup runs create, start and resume, so the layout and WebView exist before the test
        // inspects them.
        return Robolectric.buildActivity(GameActivity.class, started.intent).setup().get();
    }

    private static ViewGroup root(GameActivity game) {
        // The content view's first child is taken as the game's root layout, and its children are
        // read by position.
        return (ViewGroup) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static WebView webView(GameActivity game) {
        return (WebView) root(game).getChildAt(0);
    }

    /** GameActivity finishes, its result goes back to the lobby, and the pending open() call resolves. */
    private String closedWith(GameActivity game) throws Exception {
        // The first idle runs work already posted; idleFor then advances the clock one second so
        // that a delayed finish also runs before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(game.isFinishing());
        // Robolectric does not route results between activities here, so the test hands the game's
        // result code and intent to the lobby, which lets the plugin resolve the pending open.
        shadowOf(lobby).receiveResult(started.intent, shadowOf(game).getResultCode(), shadowOf(game).getResultIntent());
        // reply waits until the bridge evaluates the resolved call in the lobby's WebView;
        // data.reason names how the game closed.
        return Lobby.reply(lobby, openCall).getJSONObject("data").getString("reason");
    }

    private static Object invoke(Object target, String name) throws Exception {
        // getMethod finds only public methods; setAccessible still lets the call through when the
        // bridge object's class itself is not public, as with an anonymous or private inner class.
        Method method = target.getClass().getMethod(name);
        method.setAccessible(true);
        return method.invoke(target);
    }

    @Test
    public void vendorGameLoadsItsUrlAndBackResolvesOpen() throws Exception {
        GameActivity game = open(VENDOR);
        // The vendor URL is loaded unchanged, query included, and a vendor page gets no
        // FishLobbyNative bridge.
        assertEquals("https://games.vendor-one.example/fish?room=3", shadowOf(webView(game)).getLastLoadedUrl());
        assertNull(shadowOf(webView(game)).getJavascriptInterface("FishLobbyNative"));
        // Back goes through the dispatcher, so whatever callback GameActivity registered decides
        // how the game ends.
        game.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("back", closedWith(game));
    }

    @Test
    public void embeddedGameGetsItsPageBridgeAndContextAndClosesThroughTheBridge() throws Exception {
        // An embedded launch names an asset entry instead of a URL, plus the game key and session
        // ticket that the page reads back through the bridge.
        GameActivity game = open("{mode:'embedded_cocos',entry:'games/fish/index.html',gameKey:'20004',sessionTicket:'ticket-1',gameId:9}");
        WebView view = webView(game);
        // The entry path is served from the app's assets under /assets/public/ on the appassets
        // host.
        String url = "https://appassets.androidplatform.net/assets/public/games/fish/index.html";
        assertEquals(url, shadowOf(view).getLastLoadedUrl());
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Intercepting the main-frame request shows that the served page carries a call to
        // FishLobbyNative.closeGame().
        assertTrue(Lobby.body(client.shouldInterceptRequest(view, Lobby.request(url, true))).contains("FishLobbyNative.closeGame()"));
        Object bridge = shadowOf(view).getJavascriptInterface("FishLobbyNative");
        // getLaunchContext returns JSON text; the same string must appear verbatim in the event
        // dispatched once the page has finished.
        String context = (String) invoke(bridge, "getLaunchContext");
        JSONObject parsed = new JSONObject(context);
        assertEquals("20004", parsed.getString("gameKey"));
        assertEquals("ticket-1", parsed.getString("sessionTicket"));
        assertEquals(9, parsed.getInt("gameId"));
        // onPageFinished is called by hand because Robolectric's WebView never finishes loading a
        // page; this call is what dispatches the fishlobby:context event.
        client.onPageFinished(view, url);
        assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains("'fishlobby:context',{detail:" + context + "}"));
        invoke(bridge, "closeGame");
        assertEquals("user_close", closedWith(game));
    }

    @Test
    public void closeButtonAsksFirstThenLeavesAsUserClose() throws Exception {
        GameActivity game = open(VENDOR);
        // Child 1 of the root is the close button, and a click only opens a confirmation dialog.
        root(game).getChildAt(1).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The negative button keeps the game: even after two seconds of idle time it is not
        // finishing.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(game.isFinishing());
        root(game).getChildAt(1).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("user_close", closedWith(game));
    }

    @Test
    public void renderProcessCrashLeavesAsContainerError() throws Exception {
        GameActivity game = open(VENDOR);
        WebView view = webView(game);
        // The client must return true to claim the renderer's exit, or Android ends the app
        // process too; the anonymous detail reports a crash rather than a kill.
        assertTrue(shadowOf(view).getWebViewClient().onRenderProcessGone(view, new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        }));
        assertEquals("container_error", closedWith(game));
    }

    @Test
    public void forceCloseResolvesAtOnceAndEndsTheGameWithItsReason() throws Exception {
        GameActivity game = open(VENDOR);
        // forceClose answers its own call with success straight away, while the reason it carries
        // is what the earlier open resolves with.
        assertTrue(Lobby.call(lobby, "GameContainer", "forceClose", "{reason:'kicked'}").getBoolean("success"));
        assertEquals("kicked", closedWith(game));
    }

    @Test
    public void unsafeOrIncompleteLaunchesAreRejectedWithoutStartingAGame() throws Exception {
        // Each set is refused: plain http, a host that merely starts with the vendor host, a URL
        // with user info, an entry that climbs out with .., a blank game key, an empty ticket, and
        // an unknown mode.
        for (String options : new String[] {
            "{mode:'vendor_web',url:'http://games.vendor-one.example/fish'}",
            "{mode:'vendor_web',url:'https://games.vendor-one.example.evil.example/fish'}",
            "{mode:'vendor_web',url:'https://user@games.vendor-one.example/fish'}",
            "{mode:'embedded_cocos',entry:'games/fish/../../index.html',gameKey:'20004',sessionTicket:'t'}",
            "{mode:'embedded_cocos',entry:'games/fish/index.html',gameKey:' ',sessionTicket:'t'}",
            "{mode:'embedded_cocos',entry:'games/fish/index.html',gameKey:'20004',sessionTicket:''}",
            "{mode:'native'}"}) {
            // call rather than post, since a refused open replies at once; the options string
            // serves as the assertion message.
            assertFalse(options, Lobby.call(lobby, "GameContainer", "open", options).getBoolean("success"));
        }
        // None of the refused calls queued a start request.
        assertNull(shadowOf(lobby).getNextStartedActivityForResult());
    }
}

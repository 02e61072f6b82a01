/*
 * Exposes the embedded game's asset lease to the web layer through the activity's GameAssetStore.
 * prepare runs on a background thread and resolves with the lease id. release and ready call the
 * store directly on the calling thread.
 */
package com.obvaren.fishlobby;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(name = "FishGameAssets")
public class FishGameAssetsPlugin extends Plugin {
    /**
     * A single thread, so overlapping prepare calls run one after another in the order they
     * arrive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    private GameAssetStore store() {
        return ((MainActivity) getActivity()).gameAssets();
    }

    @PluginMethod
    public void prepare(final PluginCall call) {
        worker.execute(() -> {
            try {
                JSObject value = new JSObject();
                value.put("leaseId", store().prepare(call.getString("gameKey")));
                call.resolve(value);
            } catch (Exception e) {
                // Any prepare failure ends up as this one rejection code, whatever caused it: a
                // missing or unsupported gameKey, a game already running, or a bad manifest.
                call.reject("游戏资源尚未准备好，请稍后重试", "GAME_ASSETS_UNAVAILABLE");
            }
        });
    }

    @PluginMethod
    public void release(PluginCall call) {
        // The store ignores null or stale lease ids, so this call always resolves.
        store().release(call.getString("leaseId"));
        call.resolve();
    }

    @PluginMethod
    public void ready(PluginCall call) {
        store().ready();
        call.resolve();
    }

    @Override
    protected void handleOnDestroy() {
        worker.shutdownNow();
    }
}

/*
 * Bridges web update calls to the activity's UpdateRuntime. getStatus reads on the calling thread.
 * check, stage, schedule and markReady are queued through run on one worker thread. run resolves
 * with the task's JSON, or an empty object when the task returns null, and turns any exception
 * into a single UPDATE_NOT_READY rejection. When the plugin is destroyed, it closes the runtime
 * and then stops the worker.
 */
package com.obvaren.fishlobby;

import android.util.Log;

import com.obvaren.fishlobby.ota.UpdateRuntime;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

@CapacitorPlugin(name = "FishLobbyUpdate")
public class FishLobbyUpdatePlugin extends Plugin {
    /**
     * Lets the lambdas below throw checked exceptions. Returning null means resolve with no
     * fields.
     */
    interface Task {
        JSONObject run() throws Exception;
    }

    /**
     * One worker thread, so a stage call finishes before a later schedule or markReady call for
     * the same release starts.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    private UpdateRuntime runtime() {
        return ((MainActivity) getActivity()).updates();
    }

    private void run(PluginCall call, Task task) {
        worker.execute(() -> {
            try {
                JSONObject result = task.run();
                // The result is copied into a JSObject by round-tripping it through its JSON text.
                call.resolve(result == null ? new JSObject() : new JSObject(result.toString()));
            } catch (Exception e) {
                // Only the exception's class name is logged, not its message.
                Log.w("FishUpdates", "更新任务失败: " + e.getClass().getSimpleName());
                call.reject("更新暂未完成，继续使用现有版本", "UPDATE_NOT_READY");
            }
        });
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        try {
            call.resolve(new JSObject(runtime().status().toString()));
        } catch (Exception e) {
            call.reject("更新状态暂不可用", "UPDATE_NOT_READY");
        }
    }

    @PluginMethod
    public void check(PluginCall call) {
        // Whatever check returns is wrapped under the single key "candidate".
        run(call, () -> new JSONObject().put("candidate", runtime().check()));
    }

    @PluginMethod
    public void downloadAndStage(PluginCall call) {
        run(call, () -> {
            runtime().stage(call.getString("releaseId"));
            return null;
        });
    }

    @PluginMethod
    public void scheduleActivation(PluginCall call) {
        run(call, () -> {
            runtime().schedule(call.getString("releaseId"));
            return null;
        });
    }

    @PluginMethod
    public void markReady(PluginCall call) {
        run(call, () -> {
            runtime().markReady(call.getString("releaseId"));
            return null;
        });
    }

    @Override
    protected void handleOnDestroy() {
        if (runtime() != null) runtime().close();
        worker.shutdownNow();
    }
}

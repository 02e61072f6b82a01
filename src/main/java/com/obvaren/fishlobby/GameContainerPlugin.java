/*
 * Lets the web layer open and close a native game screen through a Capacitor plugin named
 * "GameContainer". open reads the mode and checks that mode's inputs with GameTargetValidator. If
 * they pass, it puts them into an Intent for GameActivity and starts it for a result. The same
 * PluginCall stays pending until handleGameClosed resolves it with a close reason. forceClose
 * hands off to GameActivity's static close hook and does not wait for the result.
 */
package com.obvaren.fishlobby;

import android.content.Intent;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "GameContainer")
public class GameContainerPlugin extends Plugin {

    @PluginMethod
    public void open(PluginCall call) {
        // An empty default means a call without "mode" matches neither branch and is rejected.
        String mode = call.getString("mode", "");
        String orientation = call.getString("orientation", "landscape");
        Intent intent = new Intent(getContext(), GameActivity.class);
        intent.putExtra(GameActivity.EXTRA_GAME_ID, call.getInt("gameId", 0));
        intent.putExtra(GameActivity.EXTRA_MODE, mode);
        intent.putExtra(GameActivity.EXTRA_ORIENTATION, orientation);

        if ("vendor_web".equals(mode)) {
            String url = call.getString("url", "");
            // The URL must pass the https, user-info and host checks against the comma-separated
            // host list built into BuildConfig.
            if (!GameTargetValidator.isSecureVendorUrl(url, BuildConfig.ALLOWED_VENDOR_HOSTS)) {
                call.reject("不安全的厂商游戏地址");
                return;
            }
            intent.putExtra(GameActivity.EXTRA_URL, url);
        } else if ("embedded_cocos".equals(mode)) {
            String entry = call.getString("entry", "");
            String gameKey = call.getString("gameKey", "");
            String sessionTicket = call.getString("sessionTicket", "");
            // Besides the entry path pattern, gameKey and sessionTicket must each hold at least
            // one non-whitespace character.
            if (!GameTargetValidator.isSafeEmbeddedEntry(entry) || gameKey.trim().isEmpty() || sessionTicket.trim().isEmpty()) {
                call.reject("不安全的内置游戏入口");
                return;
            }
            intent.putExtra(GameActivity.EXTRA_ENTRY, entry);
            intent.putExtra(GameActivity.EXTRA_GAME_KEY, gameKey);
            intent.putExtra(GameActivity.EXTRA_SESSION_TICKET, sessionTicket);
        } else {
            call.reject("未知的游戏启动模式");
            return;
        }

        // The string must equal the callback method's name, because that is how the result is sent
        // back to this call.
        startActivityForResult(call, intent, "handleGameClosed");
    }

    @PluginMethod
    public void forceClose(PluginCall call) {
        // The call resolves at once, and "container_error" is used when no reason is given.
        GameActivity.forceCloseCurrent(call.getString("reason", "container_error"));
        call.resolve();
    }

    @ActivityCallback
    private void handleGameClosed(PluginCall call, ActivityResult result) {
        // With no saved call there is nothing to resolve, so the result is dropped.
        if (call == null) return;
        Intent data = result.getData();
        String reason = data == null ? "user_close" : data.getStringExtra(GameActivity.RESULT_REASON);
        // Example: data arrives without RESULT_REASON and the result code is RESULT_CANCELED, so
        // the reason becomes "back". When there is no data at all, "user_close" was already chosen
        // above.
        if (reason == null || reason.trim().isEmpty()) {
            reason = result.getResultCode() == android.app.Activity.RESULT_CANCELED ? "back" : "user_close";
        }
        JSObject response = new JSObject();
        response.put("reason", reason);
        call.resolve(response);
    }
}

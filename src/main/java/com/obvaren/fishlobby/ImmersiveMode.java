/*
 * Hides the status and navigation bars for a window and lets content draw edge to edge.
 * MainActivity calls apply on create, on resume and on regaining focus. On versions below Android
 * 11 (API 30), it also sets the legacy system UI flags. It then installs a listener that puts
 * those flags back whenever the bars reappear while the window has focus.
 */
package com.obvaren.fishlobby;

import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

final class ImmersiveMode {
    private ImmersiveMode() {}

    static void apply(Window window) {
        // Content is laid out behind where the bars would be, so hiding them leaves no empty band.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        View decor = window.getDecorView();
        WindowInsetsControllerCompat controller =
            WindowCompat.getInsetsController(window, decor);
        // A swipe shows the bars only for a short time, and they then hide again on their own.
        controller.setSystemBarsBehavior(
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        );
        controller.hide(WindowInsetsCompat.Type.systemBars());

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            decor.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            );
            // A view keeps one such listener, so each call to apply replaces the one before.
            decor.setOnSystemUiVisibilityChangeListener(visibility -> {
                // The bars count as visible unless both bits are set. Example: if only
                // HIDE_NAVIGATION is set, the masked value differs from the combined mask, so
                // barsVisible is true.
                boolean barsVisible = (visibility
                    & (View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION))
                    != (View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                if (barsVisible && decor.hasWindowFocus()) {
                    // Posting delays the reset until after the current visibility callback has
                    // returned.
                    decor.post(() -> decor.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    ));
                }
            });
        }
    }
}

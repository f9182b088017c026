package com.mivorio.dev653890.app655689;

import android.content.Context;
import android.content.Intent;

/**
 * What the application does when it comes to the foreground or goes to the background.
 */
final class ForegroundPolicy {

    private ForegroundPolicy() {
    }

    /**
     * Nothing to restore: each screen binds to its services and reloads its playlist when it starts.
     */
    static void onForeground() {
    }

    /**
     * Saves the audio cache index if it changed, so downloads survive the process being killed.
     * The context is null before the application's onCreate.
     */
    static void onBackground(Context context) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent("com.mivorio.dev653890.app655689.AudioCache.action.SAVE_CACHE", null,
                context, AudioCacheService.class);
        intent.putExtra("com.mivorio.dev653890.app655689.extra.ONLY_IF_CHANGED", true);
        context.startService(intent);
    }
}

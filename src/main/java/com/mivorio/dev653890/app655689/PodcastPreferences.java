package com.mivorio.dev653890.app655689;

import android.content.Context;

/** Player settings: there is one player type, streaming through AudioService. */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}

package com.mivorio.dev653890.app655689;

import android.widget.Toast;

final class Audio181416$19 implements Runnable {
    final Audio181416 audio;

    Audio181416$19(Audio181416 audio181416) {
        this.audio = audio181416;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}

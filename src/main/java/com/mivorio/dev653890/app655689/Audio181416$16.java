package com.mivorio.dev653890.app655689;

final class Audio181416$16 implements AudioLoadListener {
    final Audio181416 audio;
    final AudioItem item;

    Audio181416$16(Audio181416 audio181416, AudioItem audioItem) {
        this.audio = audio181416;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(StreamInfo streamInfo) {
        Audio181416.access$2900(this.audio, this.item, streamInfo);
    }

    @Override
    public final void onError(String str, int i) {
        // Only codes -3 and -1 record str in lastBadHtml. Other errors are dropped.
        if (i == -3 || i == -1) {
            this.audio.lastBadHtml = str;
        }
    }
}

package com.mivorio.dev653890.app655689;

final class TrackInfoLoadListener implements StreamInfoLoader.AudioLoadListener {

    final Audio181425 owner;
    final AudioItem item;

    TrackInfoLoadListener(Audio181425 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        owner.displayTrackInfo(item, info);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 record the message; all other error codes are ignored.
        if (i == -3 || i == -1) {
            owner.lastBad7Html = s;
        }
    }

}

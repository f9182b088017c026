package com.mivorio.dev653890.app655689;

final class Audio181416$18 implements Runnable {
    final Audio181416 audio;
    final AudioItem item;

    Audio181416$18(Audio181416 audio181416, AudioItem audioItem) {
        this.audio = audio181416;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Same result as a track-info callback with no details. Every field is overwritten, so no
        // values from an earlier track remain.
        this.audio.removeDialog(3);
        Audio181416.access$4500(this.audio);
        // Unlike the callback path, this runs before the fields are assigned.
        Audio181416.access$4700(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio181416.access$4300(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}

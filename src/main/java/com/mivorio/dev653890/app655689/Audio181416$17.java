package com.mivorio.dev653890.app655689;

final class Audio181416$17 implements TrackInfoCallback {
    final Audio181416 audio;
    final AudioItem item;

    Audio181416$17(Audio181416 audio181416, AudioItem audioItem) {
        this.audio = audio181416;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackDetails trackDetails) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.audio.removeDialog(3);
        Audio181416.access$4500(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        // With null details, artist, album and year become empty strings, not null. Title and
        // description always come from the item.
        if (trackDetails != null) {
            this.audio.trackInfoArtist = trackDetails.artist;
            this.audio.trackInfoAlbum = trackDetails.album;
            this.audio.trackInfoYear = trackDetails.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio181416.access$4300(this.audio);
        // The flag is set before dialog 2 is shown.
        this.audio.showingTrackInfo = true;
        Audio181416.access$4700(this.audio);
        this.audio.showDialog(2);
    }
}

package com.mivorio.dev653890.app655689;

final class TrackInfoResultCallback implements TrackInfoCallback {

    final Audio181425 owner;
    final AudioItem item;

    TrackInfoResultCallback(Audio181425 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails info) {

        // Dialog 3 is removed and the task released before dialog 2 is shown.
        owner.removeDialog(3);

        owner.releaseTrackInfoTask();

        owner.trackInfoTitle = item.title;

        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.enableTrackInfoFavourites();

        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);

    }

}

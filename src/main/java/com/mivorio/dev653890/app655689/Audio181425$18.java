package com.mivorio.dev653890.app655689;

final class ShowTrackInfoRunnable implements Runnable {

    final Audio181425 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio181425 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;

    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.releaseTrackInfoTask();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.enableTrackInfoFavourites();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}

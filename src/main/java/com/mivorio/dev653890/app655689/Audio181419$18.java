package com.mivorio.dev653890.app655689;

final class Audio181419$18
    implements Runnable
{

    final Audio181419 owner;
    final AudioItem item;

    Audio181419$18(Audio181419 audio181419, AudioItem audioitem)
    {
        owner = audio181419;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Shows dialog 2 with only the item's title and description. The track detail fields are
        // left empty, and the dialog is reset before they are filled.
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.resetTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}

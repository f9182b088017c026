package com.mivorio.dev653890.app655689;

final class Audio181419$17
    implements TrackInfoCallback
{

    final Audio181419 owner;
    final AudioItem item;

    Audio181419$17(Audio181419 audio181419, AudioItem audioitem)
    {
        owner = audio181419;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackDetails trackdetails)
    {
        // clearTrackInfo runs before the fields are filled. When details are null, artist, album
        // and year become empty rather than keeping the previous track's values.
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        if(trackdetails != null)
        {
            owner.trackInfoArtist = trackdetails.artist;
            owner.trackInfoAlbum = trackdetails.album;
            owner.trackInfoYear = trackdetails.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        // showingTrackInfo is set and the dialog is reset before showDialog(2), so the dialog
        // opens with these fields.
        owner.showingTrackInfo = true;
        owner.resetTrackInfoDialog();
        owner.showDialog(2);
    }
}

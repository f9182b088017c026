package com.mivorio.dev653890.app655689;

final class Audio181430$17
  implements TrackInfoCallback
{
  final Audio181430 this$0;
  final AudioItem val$ai;
  
  Audio181430$17(Audio181430 activity, AudioItem item)
  {
    this$0 = activity;
    val$ai = item;
  }
  
  @Override
  public final void onTrackInfo(TrackDetails details)
  {
    this$0.removeDialog(3);
    this$0.releaseTrackInfoTask();
    this$0.trackInfoTitle = val$ai.title;
    // A null details still opens dialog 2. Artist, album and year are blanked so values from an
    // earlier track are not shown.
    if (details != null)
    {
      this$0.trackInfoArtist = details.artist;
      this$0.trackInfoAlbum = details.album;
      this$0.trackInfoYear = details.year;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$ai.description;
    this$0.fillTrackInfoViews();
    this$0.showingTrackInfo = true;
    this$0.resetTrackInfoScroll();
    this$0.showDialog(2);
  }
}

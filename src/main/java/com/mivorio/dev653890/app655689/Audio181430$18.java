package com.mivorio.dev653890.app655689;

final class Audio181430$18
  implements Runnable
{
  final Audio181430 this$0;
  final AudioItem val$ai;
  
  Audio181430$18(Audio181430 activity, AudioItem item)
  {
    this$0 = activity;
    val$ai = item;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    this$0.releaseTrackInfoTask();
    this$0.resetTrackInfoScroll();
    // Only the title and description come from the item. Every other field is cleared before
    // dialog 2 is shown.
    this$0.trackInfoTitle = val$ai.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$ai.description;
    this$0.fillTrackInfoViews();
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}

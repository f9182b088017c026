/*
 * Shows an item's info in the activity without any details: it closes dialog 3, releases the task,
 * resets the scroll, takes title and description from the item, blanks the other fields, fills the
 * views and opens dialog 2.
 */
package com.mivorio.dev653890.app655689;

final class Audio181430_TrackInfoRunnable
  implements Runnable
{
  final Audio181430 activity;
  final AudioItem item;
  
  Audio181430_TrackInfoRunnable(Audio181430 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    activity.releaseTrackInfoTask();
    activity.resetTrackInfoScroll();
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.fillTrackInfoViews();
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}

/*
 * Receives a track's details for the item it was made with and shows them in the activity: it
 * closes dialog 3, releases the track info task, sets the activity's track info fields, fills
 * their views, marks them showing and opens dialog 2.
 */
package com.mivorio.dev653890.app655689;

final class Audio181430_TrackInfoHandler
  implements TrackInfoCallback
{
  final Audio181430 activity;
  final AudioItem item;
  
  Audio181430_TrackInfoHandler(Audio181430 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackDetails details)
  {
    activity.removeDialog(3);
    activity.releaseTrackInfoTask();
    activity.trackInfoTitle = item.title;
    if (details != null)
    {
      activity.trackInfoArtist = details.artist;
      activity.trackInfoAlbum = details.album;
      activity.trackInfoYear = details.year;
    }
    else
    {
      // Without details these are blanked, so nothing is left over from an earlier track.
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.fillTrackInfoViews();
    activity.showingTrackInfo = true;
    activity.resetTrackInfoScroll();
    activity.showDialog(2);
  }
}

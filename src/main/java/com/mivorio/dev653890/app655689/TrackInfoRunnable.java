package com.mivorio.dev653890.app655689;

/**
 * Shows dialog 2 with only the item's title and description; artist, album, year and shoutcast are
 * left empty.
 */
final class TrackInfoRunnable implements Runnable {
   public TrackInfoRunnable(Audio181433 act, AudioItem i) {
      owner = act;
      item = i;
   }
   
   @Override
   public final void run() {
      owner.removeDialog(3);
      
      // Clear whatever track details were previously displayed
      owner.clearTrackInfoState();
      // This refresh runs on the cleared state, before the fields below are filled in.
      owner.refreshTrackInfoUi();
      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      
      owner.prepareTrackInfo();
      owner.showingTrackInfo = true;
      owner.showDialog(2);
   }
   
   private final Audio181433 owner;
   private final AudioItem item;
}

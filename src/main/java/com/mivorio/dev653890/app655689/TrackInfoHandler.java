package com.mivorio.dev653890.app655689;

/**
 * Fills the owner's track info fields from fetched details for one item, then swaps dialog 3 for
 * dialog 2.
 */
final class TrackInfoHandler implements TrackInfoCallback {
   public TrackInfoHandler(Audio181433 act, AudioItem i) {
      owner = act;
      item = i;
   }
   
   @Override
   public final void onTrackDetails(TrackDetails trackDetails) {
      owner.removeDialog(3);
      
      // Clear previous track details
      owner.clearTrackInfoState();
      owner.trackInfoTitle = item.title;
      // Without details, the fields get empty strings, so the dialog shows blanks rather than
      // null.
      if (trackDetails != null) {
         owner.trackInfoArtist = trackDetails.artist;
         owner.trackInfoAlbum = trackDetails.album;
         owner.trackInfoYear = trackDetails.year;
      }
      else {
         owner.trackInfoArtist = "";
         owner.trackInfoAlbum = "";
         owner.trackInfoYear = "";
      }
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      
      // All fields must be set before prepareTrackInfo and refreshTrackInfoUi, which read them.
      owner.prepareTrackInfo();
      owner.showingTrackInfo = true;
      owner.refreshTrackInfoUi();
      owner.showDialog(2);
   }
   
   private final Audio181433 owner;
   private final AudioItem item;
}

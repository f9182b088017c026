package com.mivorio.dev653890.app655689;

/**
 * Passes stream info results for one item back to Audio181433.
 */
final class TrackLoadListener implements StreamInfoLoader.AudioLoadListener {
   public TrackLoadListener(Audio181433 act, AudioItem i) {
      owner = act;
      item = i;
   }
   
   @Override
   public final void onLoaded(StreamInfo info) {
      Audio181433.onStreamInfoLoaded(owner, item, info);
   }
   
   @Override
   public final void onError(String html, int errorCode) {
      // Only these two error codes keep the returned html on the owner; all other errors are
      // ignored.
      if (errorCode == -3 ||
          errorCode == -1) {
         owner.lastHtml = html;
      }
   }
   
   private final Audio181433 owner;
   private final AudioItem item;
}

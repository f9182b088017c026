package com.mivorio.dev653890.app655689;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user, through a long toast, that track info could not be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {
   public TrackInfoErrorRunnable(Audio181433 act) {
      owner = act;
   }
   
   @Override
   public final void run() {
      owner.removeDialog(3);
      
      // Tell the user the track info could not be fetched
      Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
   
   private final Audio181433 owner;
}

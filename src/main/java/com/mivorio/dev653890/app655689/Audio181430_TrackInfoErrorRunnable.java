/*
 * Closes dialog 3 on the given activity, then shows a long toast saying the track info could not
 * be fetched; it is meant to run as a posted Runnable.
 */
package com.mivorio.dev653890.app655689;

import android.widget.Toast;

final class Audio181430_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio181430 activity;
  
  Audio181430_TrackInfoErrorRunnable(Audio181430 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    // No info dialog follows.
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

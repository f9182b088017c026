package com.mivorio.dev653890.app655689;

import android.widget.Toast;

final class Audio181430$19
  implements Runnable
{
  final Audio181430 this$0;
  
  Audio181430$19(Audio181430 activity)
  {
    this$0 = activity;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG. No info dialog follows.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}

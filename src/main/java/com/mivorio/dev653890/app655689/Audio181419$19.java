package com.mivorio.dev653890.app655689;

import android.widget.Toast;

/*
 * Closes the progress dialog and tells the user that the track info could not be retrieved.
 */
final class Audio181419$19
    implements Runnable
{

    final Audio181419 owner;

    Audio181419$19(Audio181419 audio181419)
    {
        owner = audio181419;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first so the toast is not hidden
        // behind it.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}

package com.mivorio.dev653890.app655689;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{

	TrackInfoErrorRunnable(Audio181436 activity)
	{
		super();
        this.activity = activity;
	}

	@Override
	public final void run() 
	{
		// Removes dialog 3, then shows a long toast with the activity as its Context.
		activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private final Audio181436 activity;
	
}

package com.mivorio.dev653890.app655689;

/**
 * Shows the properties dialog with only the URL and name set and every tag left blank.
 */
final class TrackInfoRunnable implements Runnable
{

	TrackInfoRunnable(Audio181436 activity, AudioItem item)
	{
		super();
        this.activity = activity;
        this.item = item;
	}

	@Override
	public final void run() {
        activity.removeDialog(3);

        activity.stopBackgroundTask();
        activity.pausePlayback();

        activity.propertiesUrl = item.uri;
        activity.propertiesTitle = "";
        activity.propertiesArtist = "";
        activity.propertiesAlbum = "";
        activity.propertiesGenre = "";
        activity.propertiesName = item.title;

        activity.refreshProperties();
        activity.propertiesShown = true;

        // Show the track properties dialog box
        activity.showDialog(2);
	}

	private final Audio181436 activity;
    private final AudioItem item;
	
}

package com.mivorio.dev653890.app655689;

final class TrackInfoHandler implements TrackInfoCallback
{

	TrackInfoHandler(Audio181436 activity, AudioItem item)
	{
		super();
        this.activity = activity;
        this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackDetails info)
	{
        // Dialog 3 is removed before dialog 2 is shown. The properties are filled and refreshed
        // first so the shown dialog has the new values.
        activity.removeDialog(3);

        activity.stopBackgroundTask();

        activity.propertiesUrl = item.uri;

        // Populate the tags from the track info, if there is any
        if (info != null) 
        {
          activity.propertiesTitle = info.title;
          activity.propertiesArtist = info.artist;
          activity.propertiesAlbum = info.album;
        } 
        else 
        {
        	// Tags are cleared when no info came back, so values from an earlier track are not
        	// shown.
        	activity.propertiesTitle = "";
        	activity.propertiesArtist = "";
        	activity.propertiesAlbum = "";
        }
        // Genre is always blank; TrackDetails is not read for it.
        activity.propertiesGenre = "";
        activity.propertiesName = item.title;

        activity.refreshProperties();
        activity.propertiesShown = true;

        activity.pausePlayback();

        // Show the track properties dialog box
        activity.showDialog(2);
	}

	private final Audio181436 activity;
    private final AudioItem item;
	
}

package com.mivorio.dev653890.app655689;

final class AudioLoadHandler implements StreamInfoLoader.AudioLoadListener
{

	AudioLoadHandler(Audio181436 Audio181436, AudioItem item)
	{
		super();
        this.activity = Audio181436;
        this.item = item;
	}

	@Override
	public final void onLoaded(StreamInfo streamInfo) 
	{
		activity.handleStreamInfo(item, streamInfo);
	}

	@Override
	public final void onError(String errorMessage, int helpResId) 
	{
        // Only codes -3 and -1 update the activity's status message. Every other code is ignored.
        if (helpResId == -3 || helpResId == -1) {
          activity.statusMessage = errorMessage;
        }
	}

	private final Audio181436 activity;
    private final AudioItem item;
	
}

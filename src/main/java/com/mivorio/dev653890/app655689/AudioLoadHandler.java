package com.mivorio.dev653890.app655689;

final class AudioLoadHandler implements StreamInfoLoader.AudioLoadListener
{

	AudioLoadHandler(Audio181436 activity, AudioItem item)
	{
		super();
        this.activity = activity;
        this.item = item;
	}

	@Override
	public final void onLoaded(StreamInfo streamInfo) 
	{
		activity.handleStreamInfo(item, streamInfo);
	}

	@Override
	public final void onError(String text, int errorCode) 
	{
        // Only codes -3 and -1 keep the address in lastBad7Html. Every other code is ignored.
        if (errorCode == -3 || errorCode == -1) {
          activity.lastBad7Html = text;
        }
	}

	private final Audio181436 activity;
    private final AudioItem item;
	
}

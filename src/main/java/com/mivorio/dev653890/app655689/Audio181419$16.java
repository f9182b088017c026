package com.mivorio.dev653890.app655689;

/**
 * Passes stream info to the owner. Only error codes -3 and -1 are recorded in lastError; other
 * codes are ignored.
 */
final class Audio181419$16
    implements MetadataTask2.AudioLoadListener
{

    final Audio181419 owner;
    final AudioItem item;

    Audio181419$16(Audio181419 audio181419, AudioItem audioitem)
    {
        owner = audio181419;
        item = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        owner.showTrackInfo(item, streaminfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        if(i == -3 || i == -1)
            owner.lastError = s;
    }
}

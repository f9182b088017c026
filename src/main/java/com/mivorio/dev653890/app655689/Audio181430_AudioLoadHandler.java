/*
 * Forwards stream-info loader callbacks for one audio item to an Audio181430 activity: a
 * successful load shows the item's info, and only error codes -3 and -1 store text.
 */
package com.mivorio.dev653890.app655689;

final class Audio181430_AudioLoadHandler
  implements StreamInfoLoader.AudioLoadListener
{
  final Audio181430 activity;
  final AudioItem item;
  
  Audio181430_AudioLoadHandler(Audio181430 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onError(String text, int errorCode)
  {
    if ((errorCode == -3) || (errorCode == -1)) {
      activity.lastBad7Html = text;
    }
  }
  
  @Override
  public final void onLoaded(StreamInfo info)
  {
    activity.showTrackInfo(item, info);
  }
}

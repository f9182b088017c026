package com.mivorio.dev653890.app655689;

final class Audio181430$16
  implements StreamInfoLoader.AudioLoadListener
{
  final Audio181430 this$0;
  final AudioItem val$ai;
  
  Audio181430$16(Audio181430 activity, AudioItem item)
  {
    this$0 = activity;
    val$ai = item;
  }
  
  @Override
  public final void onError(String text, int errorCode)
  {
    // Only error codes -3 and -1 keep the text in lastBad7Html; all other errors are ignored.
    if ((errorCode == -3) || (errorCode == -1)) {
      this$0.lastBad7Html = text;
    }
  }
  
  @Override
  public final void onLoaded(StreamInfo info)
  {
    this$0.showTrackInfo(val$ai, info);
  }
}

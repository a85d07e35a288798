/*
 * Download listener bound to one AudioItem of an Audio617207. Loaded Shoutcast info goes to
 * Audio617207.access$3300 with that item, and some failure codes record the url in lastFailedUrl
 * on the outer object.
 */
package com.mivorio.dev550261.app509723;

final class Audio617207$16
  implements RemoteInfoTask.DownloadListener
{
  final Audio617207 this$0;
  final AudioItem val$a;

  Audio617207$16(Audio617207 paramAudio617207, AudioItem paramAudioItem)
  {
    this$0 = paramAudio617207;
    val$a = paramAudioItem;
  }

  @Override
  public final void onInfoLoaded(ShoutcastInfo paramShoutcastInfo)
  {
    Audio617207.access$3300(this$0, val$a, paramShoutcastInfo);
  }

  @Override
  public final void onResultCode(String url, int rc)
  {
    // only the result codes -3 and -1 remember the url
    switch (rc)
    {
    default:
      return;
    case -3:
    case -1:
    }
    this$0.lastFailedUrl = url;
  }
}

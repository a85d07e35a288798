/*
 * Receives the result of a remote info download for one audio item. Received info goes to the
 * outer Radio248409's showTrackInfo; an error with code -3 or -1 stores its text in lastBadHtml,
 * and other codes are ignored.
 */
package com.mivorio.dev550261.app509723;

final class Radio248409$15 implements RemoteInfoTask.DownloadListener
{
    final Radio248409 outer;
    final AudioItem item;

    Radio248409$15(Radio248409 radio, AudioItem audioitem)
    {
        super();
        outer = radio;
        item = audioitem;
    }

    @Override
    public final void onInfoReceived(ShoutcastInfo shoutcastinfo)
    {
        outer.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onDownloadError(String s, int i)
    {
        if (i != -3 && i != -1)
        {
            return;
        }
        outer.lastBadHtml = s;
    }
}

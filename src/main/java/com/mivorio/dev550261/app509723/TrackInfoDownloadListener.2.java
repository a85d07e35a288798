/*
 * Passes downloaded Shoutcast info for an audio item to the owner's showTrackInfo.
 */
package com.mivorio.dev550261.app509723;

final class TrackInfoDownloadListener implements RemoteInfoTask.DownloadListener {
    final Radio127751 radio;
    final AudioItem item;

    TrackInfoDownloadListener(Radio127751 owner, AudioItem item1) {
        super();
        radio = owner;
        item = item1;
    }

    @Override
    public final void onInfoDownloaded(com.mivorio.dev550261.app509723.ShoutcastInfo shoutcastinfo) {
        radio.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onDownloadError(String s, int i) {
        // Only error codes -1 and -3 store the message in the owner's lastBadHtml; any other code
        // is ignored.
        if (i == -1 || i == -3)
            radio.lastBadHtml = s;
    }
}

/*
 * DownloadListener tied to one radio and item. It passes received info with the item to
 * showTrackInfo, and on error it records the url in lastBadUrl only for codes -3 and -1, ignoring
 * all others.
 */
package com.mivorio.dev550261.app509723;

final class Radio248408ItemCallback implements RemoteInfoTask.DownloadListener {
    final Radio248408 radio;
    final AudioItem item;
    Radio248408ItemCallback(Radio248408 r, AudioItem i) {
        radio = r;
        item = i;
    }

    @Override
    public final void onInfoReceived(ShoutcastInfo info) {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int httpError) {
        if (httpError == -3) {
            radio.lastBadUrl = url;
        } else if (httpError == -1) {
            radio.lastBadUrl = url;
        }
    }
}

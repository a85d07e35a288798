/*
 * Passes Shoutcast download results for one audio item to the radio: received info opens the
 * track-info dialog for that item.
 */
package com.mivorio.dev550261.app509723;

final class TrackDownloadListener implements ShoutcastInfoDownloader.DownloadListener {
    final Radio252761 radio;
    final AudioItem item;

    TrackDownloadListener(Radio252761 r, AudioItem i) {
        radio = r;
        item = i;
    }

    @Override
    public final void onShoutcastInfo(final ShoutcastInfo info) {
        radio.showTrackInfoDialog(item, info);
    }

    @Override
    public final void onDownloadError(String url, int errorCode) {
        switch (errorCode) {
            // Only codes -3 and -1 store the URL in lastFailedUrl; any other code leaves the radio
            // unchanged.
            case -3:
            case -1:
                // Remember the URL that failed
                radio.lastFailedUrl = url;
                break;
            // Ignore all other errors
            default:
                break;
        }
    }
}

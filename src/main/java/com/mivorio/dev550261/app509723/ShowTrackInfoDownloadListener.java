/*
 * Forwards a downloaded ShoutcastInfo for one AudioItem to its Radio236451 owner, and for error
 * codes -3 or -1 records the failing stream URL on the owner.
 */
package com.mivorio.dev550261.app509723;

final class ShowTrackInfoDownloadListener implements RemoteInfoTask.DownloadListener {
    final Radio236451 owner;
    final AudioItem item;

    ShowTrackInfoDownloadListener(Radio236451 radio236451, AudioItem item) {
        owner = radio236451;
        this.item = item;
    }

    // Public methods
    // --------------
    @Override
    public final void onDownloaded(ShoutcastInfo info) {
        Radio236451.access$3100(owner, item, info);
    }

    @Override
    public final void onError(String streamUrl, int error) {
        // Any other error code leaves failedStreamUrl unchanged.
        switch (error) {
            case -3:
            case -1:
                owner.failedStreamUrl = streamUrl;
                break;
        }
    }
}

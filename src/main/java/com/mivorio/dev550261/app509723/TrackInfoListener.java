package com.mivorio.dev550261.app509723;

/**
 * Hears the tags a file or asset lookup read, once, on the UI thread; info is never null.
 */
public interface TrackInfoListener {

    void onTrackInfoReceived(TrackInfo info);
}

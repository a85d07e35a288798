/*
 * Receives track info for one audio item, fills the radio's track fields from that info and the
 * item, refreshes the views and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev550261.app509723;

final class TrackInfoResultListener implements TrackInfoListener {
    final Radio252761 radio;
    final AudioItem item;

    TrackInfoResultListener(Radio252761 r, AudioItem i) {
        radio = r;
        item = i;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.resetTrackInfoViews();
        radio.trackTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set blank so values
        // from an earlier track are not kept.
        if (trackInfo != null) {
            radio.trackArtist = trackInfo.artist;
            radio.trackAlbum = trackInfo.album;
            radio.trackYear = trackInfo.year;
        } else {
            radio.trackArtist = ""; //$NON-NLS-1$
            radio.trackAlbum = ""; //$NON-NLS-1$
            radio.trackYear = ""; //$NON-NLS-1$
        }
        radio.trackShoutcast = ""; //$NON-NLS-1$
        radio.trackDescription = item.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.hideTrackInfoOverlay();
        radio.showDialog(2);
    }
}

/*
 * Runnable that fills the radio's track-info fields from the audio item alone, with artist, album,
 * year and Shoutcast text blanked, then refreshes the views and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev550261.app509723;

final class ShowTrackInfoTask implements Runnable {
    final Radio252761 radio;
    final AudioItem item;

    ShowTrackInfoTask(Radio252761 r, AudioItem i) {
        radio = r;
        item = i;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.resetTrackInfoViews();
        radio.hideTrackInfoOverlay();
        radio.trackTitle = item.title;
        radio.trackArtist = ""; //$NON-NLS-1$
        radio.trackAlbum = ""; //$NON-NLS-1$
        radio.trackYear = ""; //$NON-NLS-1$
        radio.trackShoutcast = ""; //$NON-NLS-1$
        radio.trackDescription = item.description;
        // All fields are assigned before this refresh, so the views pick up the full new set at
        // once.
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}

/*
 * Shows track info built from the item alone: it closes dialog 3, refreshes the views, takes title
 * and description from the item, empties artist, album, year and the shoutcast field, then shows
 * dialog 2.
 */
package com.mivorio.dev550261.app509723;

final class Radio248408ResetRunnable implements Runnable {
    final Radio248408 radio;
    final AudioItem item;

    Radio248408ResetRunnable(Radio248408 r, AudioItem i) {
        radio = r;
        item = i;
    }
    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.assignTrackTextViews();
        radio.assignTrackInfoViews();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";

        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.assignTextToTrackInfoViews( );
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}

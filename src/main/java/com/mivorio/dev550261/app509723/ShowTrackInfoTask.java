/*
 * Fills the owner's track-info fields from the audio item alone, blanking artist, album, year and
 * Shoutcast, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev550261.app509723;

final class ShowTrackInfoTask implements Runnable {
	final Radio127751 radio;
    final AudioItem item;

    ShowTrackInfoTask(Radio127751 owner, AudioItem item1) {
        super();
        radio = owner;
        item = item1;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The text is refreshed only after every field is assigned, so it reflects this item's
        // values.
        radio.refreshTrackInfoText();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}

/*
 * Takes fetched track info for an audio item and shows it in the owner's track-info dialog. Title
 * and description come from the item, and artist, album and year come from the result.
 */
package com.mivorio.dev550261.app509723;

final class TrackInfoDisplayCallback implements TrackInfoListener {
    final Radio127751 radio;
    final AudioItem item;

    TrackInfoDisplayCallback(Radio127751 owner, AudioItem item1) {
        super();
        radio = owner;
        item = item1;
    }

    @Override
    public final void onTrackInfoReceived(com.mivorio.dev550261.app509723.TrackInfo trackinfo) {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings.
        if (trackinfo != null) {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.refreshTrackInfoText();
        radio.showingTrackInfo = true;
        // Unlike ShowTrackInfoTask, the dialog is prepared after the fields are set and the text
        // is refreshed.
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}

/*
 * TrackInfoListener that closes dialog 3, refreshes the views, takes title and description from
 * the item and artist, album and year from trackInfo, with empty strings when trackInfo is null.
 * It clears the shoutcast field, pushes the text to the views, sets showingTrackInfo and shows
 * dialog 2.
 */
package com.mivorio.dev550261.app509723;

final class Radio248408TrackInfoCallback implements TrackInfoListener {
    final Radio248408 radio;
    final AudioItem item;

    Radio248408TrackInfoCallback(Radio248408 r, AudioItem i) {
        radio = r;
        item = i;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.assignTrackTextViews();
        radio.assignTrackInfoViews();
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.assignTextToTrackInfoViews( );
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}

/*
 * Fills Radio177305's track fields from the AudioItem and a fetched TrackInfo, then removes dialog
 * 3, sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev550261.app509723;

final class Radio177305$16 implements TrackInfoListener {
	final Radio177305 radio;
	final AudioItem item;

	Radio177305$16(Radio177305 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

    @Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		Radio177305.access$5200(radio);
		radio.trackTitle = item.title;
		// A null info blanks the artist, album and year, so no values from a previous track stay
		// in those fields.
		if (info != null) {
			radio.trackArtist = info.artist;
			radio.trackAlbum = info.album;
			radio.trackYear = info.year;
		}
		else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		
		Radio177305.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio177305.access$5400(radio);
		radio.showDialog(2);
	}
}

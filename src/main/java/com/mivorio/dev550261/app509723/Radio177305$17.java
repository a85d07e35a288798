/*
 * Shows dialog 2 using only the item's title and description, after blanking the artist, album,
 * year and Shoutcast fields; access$5400 runs before the fields are filled.
 */
package com.mivorio.dev550261.app509723;

final class Radio177305$17 implements Runnable {
	final Radio177305 radio;
	final AudioItem item;

	Radio177305$17(Radio177305 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio177305.access$5200(radio);
		Radio177305.access$5400(radio);
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		Radio177305.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}

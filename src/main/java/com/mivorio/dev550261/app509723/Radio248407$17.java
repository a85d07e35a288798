/*
 * Shows the track-info dialog for one AudioItem with only its title and description, leaving
 * artist, album, year and Shoutcast text empty. Unlike the TrackInfo listener, this calls
 * prepareTrackInfoDisplay before filling the fields rather than after.
 */
package com.mivorio.dev550261.app509723;

final class Radio248407$17 implements Runnable {

    final Radio248407 this$0;
    final AudioItem val$item;

    Radio248407$17(Radio248407 radio248407, AudioItem audioitem) {
        this.this$0 = radio248407;
        this.val$item = audioitem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.prepareTrackInfoDisplay();
        this$0.trackInfoTitle = this.val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}

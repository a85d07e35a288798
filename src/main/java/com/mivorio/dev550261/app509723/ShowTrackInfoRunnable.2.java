/*
 * Removes dialog 3 and shows dialog 2 for one AudioItem with only its title and description, and
 * blanks every track-info field.
 */
package com.mivorio.dev550261.app509723;

final class ShowTrackInfoRunnable implements Runnable {
    final Radio236451 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio236451 radio236451, AudioItem item) {
        owner = radio236451;
        this.item = item;
    }

    // Public Methods
    // --------------
    @Override
    public final void run() {
        owner.removeDialog(3);
        Radio236451.access$5200(owner);
        // Unlike ShowTrackInfoListener, this calls access$5400 before the fields are set rather
        // than after access$5000.
        Radio236451.access$5400(owner);
        owner.trackInfoItemTitle = item.title;
        owner.trackInfoArtist = owner.trackInfoDetails = owner.trackInfoTitle = owner.trackInfoAlbum = "";
        owner.trackInfoItemDescription = item.description;
        Radio236451.access$5000(owner);
        owner.trackInfoDialogShowing = true;
        owner.showDialog(2);
    }
}

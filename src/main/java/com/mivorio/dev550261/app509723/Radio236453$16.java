/*
 * Fills the radio's track-info fields from the item and the received info, marks showingTrackInfo,
 * and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev550261.app509723;

final class Radio236453$16 implements TrackInfoCallback
{
    final Radio236453 radio;
    final AudioItem item;

    @Override
    public void onTrackInfoReceived(TrackInfo ti)
    {
        radio.removeDialog(3);

        Radio236453.access$5200(radio);

        radio.infoTitle = item.title;

        // A null result still shows the dialog, and artist, album and year are blanked so that
        // values from a previously shown track do not remain.
        if (ti != null)
        {
            radio.infoArtist = ti.artist;
            radio.infoAlbum = ti.album;
            radio.infoYear = ti.year;
        } else
        {
            radio.infoArtist = "";
            radio.infoAlbum = "";
            radio.infoYear = "";
        }

        radio.infoShoutcast = "";
        radio.infoDescription = item.description;
        Radio236453.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio236453.access$5400(radio);
        radio.showDialog(2);
    }

    Radio236453$16(Radio236453 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
}

/*
 * Shows track info without a lookup result: title and description come from the item, and every
 * other info field is cleared before dialog 3 is removed and dialog 2 is shown.
 */
package com.mivorio.dev550261.app509723;

final class Radio236453$17 implements Runnable
{
    final Radio236453 radio;
    final AudioItem item;

    @Override
    public void run()
    {
        radio.removeDialog(3);

        Radio236453.access$5200(radio);

        Radio236453.access$5400(radio);

        radio.infoTitle = item.title;
        radio.infoArtist = "";
        radio.infoAlbum = "";
        radio.infoYear = "";
        radio.infoShoutcast = "";
        radio.infoDescription = item.description;
        Radio236453.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    Radio236453$17(Radio236453 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
}

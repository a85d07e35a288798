/*
 * Download listener for one radio and audio item: on completion it passes the item and its data
 * back to the radio, and on an error it keeps the returned HTML in lastBadHtml only for codes -3
 * and -1.
 */
package com.mivorio.dev550261.app509723;

final class Radio236453$15 implements ItemCallbacks.DownloadListener
{
    final Radio236453 radio;
    final AudioItem item;

    @Override
    public void onDownloadComplete(final AudioData audioData)
    {
        Radio236453.access$3100(radio, item, audioData);
    }

    @Override
    public void onDownloadError(String html, int httpResponseCode)
    {
        switch (httpResponseCode)
        {
        case -3:
        case -1:
            radio.lastBadHtml = html;
            break;
        }
    }

    Radio236453$15(final Radio236453 radio, final AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
}

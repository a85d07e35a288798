/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev550261.app509723;

import android.widget.Toast;

final class Radio177305$18 implements Runnable {
	final Radio177305 radio;

	Radio177305$18(Radio177305 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
    	Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

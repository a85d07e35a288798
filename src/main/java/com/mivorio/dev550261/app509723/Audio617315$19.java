/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.mivorio.dev550261.app509723;

import android.widget.Toast;

final class Audio617315$19
	implements Runnable
{
	final Audio617315 outer;

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}

	Audio617315$19(Audio617315 audio)
	{
		this.outer = audio;
	}
}

/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.mivorio.dev550261.app509723;

import android.widget.Toast;

final class Audio226837$19
	implements Runnable
{

	final Audio226837 this$0;

	Audio226837$19(Audio226837 audio226837)
	{
		this$0 = audio226837;
	}

	@Override
	public void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}

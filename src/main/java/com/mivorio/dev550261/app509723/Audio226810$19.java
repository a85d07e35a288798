/*
 * Runnable that removes dialog 3 from the owning Audio226810 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev550261.app509723;

import android.widget.Toast;

	final class Audio226810$19 implements Runnable {
		final Audio226810 outer;
		Audio226810$19(Audio226810 audio226810) {
			super();
			outer=audio226810;
		}
		@Override
		public final void run() {
			outer.removeDialog(3);
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}

package com.lanrimex.kpopmp3offline;

import android.widget.Toast;

final class Audio625788$19 implements Runnable {
	
	final Audio625788 activity;

	Audio625788$19(Audio625788 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1)
				.show();
	}
}

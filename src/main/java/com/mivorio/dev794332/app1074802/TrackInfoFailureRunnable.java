package com.mivorio.dev794332.app1074802;

import android.widget.Toast;

final class TrackInfoFailureRunnable
		implements
		Runnable
{
	final Audio628741 owner;

	TrackInfoFailureRunnable(Audio628741 audio)
	{
		owner = audio;
	}

	@Override
	public void run()
	{
		// Dialog 3: track info progress
		owner.removeDialog(3);
		// Only the progress dialog is removed; no track info dialog follows.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

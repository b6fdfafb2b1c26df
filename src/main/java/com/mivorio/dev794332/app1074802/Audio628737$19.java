package com.mivorio.dev794332.app1074802;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports by toast that track info could not be fetched.
 */
final class Audio628737$19 implements Runnable
{
	final Audio628737 activity;
	Audio628737$19( Audio628737 paramAudio628737 )
	{
		activity = paramAudio628737;
	}
	@Override
	public final void run()
	{
		activity.removeDialog( 3 );
		Toast.makeText( activity, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG ).show();
	}
}

package com.mivorio.dev794332.app1074802;

/**
 * Passes track loader callbacks on to the activity. Load problems only record the URL, and only
 * for some codes.
 */
final class TrackLoadAdapter implements TrackLoader.Callback {

	final Audio628742 activity;

	final AudioItem item;

	TrackLoadAdapter(Audio628742 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(final TrackData track) {
		activity.showTrackInfo(item, track);
	}

	@Override
	public final void onLoadProblem(final String url, final int statusCode) {
		// Only codes -3 and -1 keep the reported text.
		switch (statusCode) {
		case -3:
		case -1:
			// There is no break, so codes -3 and -1 end the switch here. All other codes are
			// ignored.
			activity.lastBadHtml = url;
		}
	}
}

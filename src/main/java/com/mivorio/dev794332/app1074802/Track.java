package com.mivorio.dev794332.app1074802;

import android.text.Html;

// A stream's status as its server's /7.html page gives it:
// <html><body>CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE</body></html>
public class Track {

	private static final Track EMPTY = new Track();

	public int currentListeners;
	public int streamStatus;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	public int bitrate;
	private String songTitle = "";

	// The one instance that stands for "no status"; callers compare it by reference
	public static Track empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}

	// Reads a status page; empty() when it is not in that format
	static Track parse(String page) {
		String[] values = Html.fromHtml(page).toString().trim().split(",", 7);
		if (values.length < 7) {
			return EMPTY;
		}
		Track track = new Track();
		try {
			track.currentListeners = Integer.parseInt(values[0].trim());
			track.streamStatus = Integer.parseInt(values[1].trim());
			track.peakListeners = Integer.parseInt(values[2].trim());
			track.maxListeners = Integer.parseInt(values[3].trim());
			track.uniqueListeners = Integer.parseInt(values[4].trim());
			track.bitrate = Integer.parseInt(values[5].trim());
		} catch (NumberFormatException e) {
			return EMPTY;
		}
		track.songTitle = values[6];
		return track;
	}

}

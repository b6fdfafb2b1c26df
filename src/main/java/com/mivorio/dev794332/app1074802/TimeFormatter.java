package com.mivorio.dev794332.app1074802;

import java.util.Locale;

// Formats a time in milliseconds as m:ss, or h:mm:ss from one hour up
public class TimeFormatter {

	public static String format(int millis) {
		int seconds = millis / 1000;
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}

}

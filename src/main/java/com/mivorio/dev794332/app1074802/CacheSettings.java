package com.mivorio.dev794332.app1074802;

// The cache settings of the app; it has no settings screen, so they are fixed
public final class CacheSettings {

	// Downloads and deletions of cached files are always allowed
	public static boolean isCachingAllowed() {
		return true;
	}

	// Tracks left queued (e.g. by a restart) are downloaded again by the screens' sync pass
	public static boolean isAutoDownloadEnabled() {
		return true;
	}

}

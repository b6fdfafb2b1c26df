package com.mivorio.dev794332.app1074802;

/**
 * The state of a playlist manager's last job. The managers store name() in their preferences and
 * read it back with valueOf, so the names must not change.
 */
public enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED,
	ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}

package com.dortario.jalakkebo;

/**
 * Where Audio169832_PlaylistManager stands with its last LOAD, EXPAND or SAVE job.
 */
public enum PlaylistStatus
{
	UNKNOWN, LOADING, EXPANDING, SAVING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVED, ERROR_SAVING
}

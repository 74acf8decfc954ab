package com.dortario.jalakkebo;

/**
 * What a track-info lookup found: the figures a SHOUTcast-style server gives on its 7.html page
 * with the song it plays as the stream title, or the title, artist, album and year a file holds.
 */
class TrackResult
{
	private static final TrackResult NONE = new TrackResult("");

	private final String streamTitle;
	int streamStatus;
	int currentListeners;
	int uniqueListeners;
	int peakListeners;
	int maxListeners;
	int bitrate;
	String artist = "";
	String album = "";
	String year = "";

	TrackResult(String streamTitle)
	{
		this.streamTitle = streamTitle;
	}

	/**
	 * The one empty result, given when a lookup finds nothing; callers compare by reference.
	 */
	static TrackResult none()
	{
		return NONE;
	}

	String getStreamTitle()
	{
		return streamTitle;
	}
}

package com.dortario.jalakkebo;

/**
 * How the audio screens play remote tracks.
 */
public enum PlayerType
{
	STREAM
}

package com.mivorio.dev662530.app834156;

/**
 * How the screens play their tracks: streamed from where they are.
 */
public enum PlayerType
{
	STREAM
}

package com.mivorio.dev794332.app1074802;

// How the player gets a track; the PLAYER_TYPE extra carries the ordinal, so STREAM (0) stays first
public enum PlayerType {
	STREAM
}

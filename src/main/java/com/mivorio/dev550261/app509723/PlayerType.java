package com.mivorio.dev550261.app509723;

/**
 * How a player screen plays its tracks, from the user's preferences.
 */
public enum PlayerType {
    STREAM
}

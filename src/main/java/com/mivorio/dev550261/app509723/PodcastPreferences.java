package com.mivorio.dev550261.app509723;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's player preferences.
 */
public final class PodcastPreferences {

    private static final String PLAYER_TYPE = "PlayerType";

    private PodcastPreferences() {
    }

    /** The chosen player type, STREAM when none (or an unknown one) is stored. */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_TYPE, null);
        if (name != null) {
            for (PlayerType type : PlayerType.values()) {
                if (type.name().equals(name)) {
                    return type;
                }
            }
        }
        return PlayerType.STREAM;
    }
}

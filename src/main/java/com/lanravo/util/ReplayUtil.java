/*
 * Decides replay recording for one match from its tournament's nullable replayEnabled flag.
 */
package com.lanravo.util;

import android.content.Context;

import com.lanravo.model.Match;
import com.lanravo.model.Tournament;

public final class ReplayUtil {
    private ReplayUtil() { }

    /**
     * A match's replay is recorded when its tournament turns replays on; defaultEnabled answers
     * for a tournament that does not say.
     */
    public static boolean isReplayRecordingEnabled(Context context, Match match, Tournament tournament, boolean defaultEnabled) {
        if (match == null || tournament == null) {
            return false;
        }
        // An explicit TRUE or FALSE beats defaultEnabled, which applies only when the flag is
        // null. A null match or tournament returns false before the flag is read.
        return tournament.replayEnabled == null ? defaultEnabled : tournament.replayEnabled;
    }
}

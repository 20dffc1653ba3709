/*
 * Process-wide holder of the current match and tournament, read by Lanravo.isMatchInProgress; the
 * two are set independently.
 */
package com.lanravo.context;

import com.lanravo.model.Match;
import com.lanravo.model.Tournament;

/**
 * The match being played and its tournament; a match is in progress while one is set.
 */
public final class LanravoContext {
    /**
     * volatile, so a match set on one thread is seen by readers on any other without locking.
     */
    private static volatile Match sCurrentMatch;
    private static volatile Tournament sCurrentTournament;

    private LanravoContext() { }

    public static Match getCurrentMatch() {
        return sCurrentMatch;
    }

    public static void setCurrentMatch(Match match) {
        sCurrentMatch = match;
    }

    public static Tournament getCurrentTournament() {
        return sCurrentTournament;
    }

    public static void setCurrentTournament(Tournament tournament) {
        sCurrentTournament = tournament;
    }
}

/*
 * Holds tournament settings; only the replay flag is modelled here.
 */
package com.lanravo.model;

public class Tournament {
    /** Whether matches of this tournament record replays; null when the tournament does not say. */
    public Boolean replayEnabled;
}

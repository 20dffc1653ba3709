/*
 * Answers whether a match is in progress, meaning LanravoContext currently holds a match.
 */
package com.lanravo;

import com.lanravo.context.LanravoContext;

public final class Lanravo {
    private Lanravo() { }

    public static boolean isMatchInProgress() {
        return LanravoContext.getCurrentMatch() != null;
    }
}

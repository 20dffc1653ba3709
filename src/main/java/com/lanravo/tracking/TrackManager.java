/*
 * Static analytics hooks that only write an info-level log line under one tag; nothing is sent
 * anywhere.
 */
package com.lanravo.tracking;

import android.content.Context;

import com.lanravo.util.ContraUtils;

/**
 * Analytics events; this build only logs them.
 */
public final class TrackManager {
    private static final String TAG = "TRACK_MANAGER";

    /**
     * Private constructor, so the class is only used through its static methods.
     */
    private TrackManager() { }

    public static void initTracker(Context context) {
        ContraUtils.log(TAG, "i", "initTracker: " + context.getPackageName());
    }

    public static void sendIdentityLinkEvent(long userId) {
        ContraUtils.log(TAG, "i", "sendIdentityLinkEvent: " + userId);
    }
}

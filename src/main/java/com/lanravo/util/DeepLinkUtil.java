/*
 * Builds HomeActivity intents that carry tournament, match, code and link-type extras under the
 * public key constants, which readers of the intent use to get them back. processDeepLinkIntent
 * then starts whatever intent it is handed.
 */
package com.lanravo.util;

import android.content.Context;
import android.content.Intent;

import com.lanravo.activity.home.HomeActivity;

/**
 * Builds and opens the intents that take the user into a match.
 */
public class DeepLinkUtil {
    public static final String TOURNAMENT_ID = "TOURNAMENT_ID";
    public static final String MATCH_ID = "MATCH_ID";
    public static final String MATCH_CODE = "MATCH_CODE";
    public static final String LINK_TYPE = "LINK_TYPE";

    private final Context mContext;

    public DeepLinkUtil(Context context) {
        // Keeps the application context so the helper can outlive the activity that made it.
        // Starting an activity from a non-activity context is why the intent needs
        // FLAG_ACTIVITY_NEW_TASK.
        mContext = context.getApplicationContext();
    }

    /**
     * The intent that opens HomeActivity to join the match.
     */
    public Intent getDirectIntent(String tournamentId, String matchId, String matchCode, int linkType) {
        return new Intent(mContext, HomeActivity.class)
                .putExtra(TOURNAMENT_ID, tournamentId)
                .putExtra(MATCH_ID, matchId)
                .putExtra(MATCH_CODE, matchCode)
                .putExtra(LINK_TYPE, linkType)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    public void processDeepLinkIntent(Intent intent) {
        mContext.startActivity(intent);
    }
}

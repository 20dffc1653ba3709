package com.lanravo.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.activity.WelcomeActivity;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoApi;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.db.LanravoDBHelper;
import com.lanravo.model.SettingCell;
import com.lanravo.model.User;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.tracking.TrackManager;

import java.io.File;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.SkillzError;
import retrofit.client.Response;

/**
 * Process-wide singleton. It holds the Activity from the latest getInstance call and uses it for
 * every dialog, toast and callback afterwards.
 */
public class LoginUtil {

    private LanravoPreferences prefGlobal;
    private static LoginUtil mInstance;
    // for api
    private UserApi userApi;
    private LanravoApi lanravoApi;
    // activity
    private Activity activity;

    private ProgressDialog progress;
    private ApiClient apiClient;

    /********
     * Singleton construction
     ********/
    private LanravoUserPreferences mPrefs;

    private LoginUtil(Activity activity) {
        this.activity = activity;
        apiClient = LanravoApplicationDelegate.getApiClient();
        userApi = apiClient.user();
        lanravoApi = apiClient.api();
        progress = new ProgressDialog(activity);
        mPrefs = LanravoUserPreferences.instance(activity);
        prefGlobal = LanravoPreferences.instance(activity);
    }

    /**
     * A call from another Activity constructs anew, so a destroyed screen is not kept.
     */
    public static LoginUtil getInstance(Activity a) {
        if (mInstance == null || mInstance.activity != a) {
            mInstance = new LoginUtil(a);
        }
        return mInstance;
    }

    public static AlertDialog getAlertDialog(Activity act, String message) {
        return new AlertDialog.Builder(act)
                .setTitle("Error")
                .setMessage(message)
                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).create();
    }

    /**
     * mustLaunch is passed to mUserCallback as doNotUpdate, so it decides whether the fetched
     * settings are saved.
     */
    public void login(final String userName,
                      final String password,
                      final Runnable onFinish,
                      final Runnable onFailed,
                      final boolean mustLaunch) {
        // Setup dialog
        progress.setMessage("Login in...");
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setIndeterminate(true);
        // Stays null when the held Activity is not a FragmentActivity, and LanravoCallback then
        // receives null.
        FragmentActivity fragmentActivity = null;
        if (activity instanceof FragmentActivity) {
            fragmentActivity = (FragmentActivity) activity;
        }

        apiClient.login(userName, password, new LanravoCallback(fragmentActivity, false, false) {

            @Override
            public void success(Object object) {
                // Signing in as a different username clears the local database before the user is
                // fetched. The same user, or no stored username, keeps it.
                if (mPrefs.getUsername() != null && !mPrefs.getUsername().equals(userName)) {
                    LanravoDBHelper.getInstance(LoginUtil.this.activity).clearDBOnExists();
                }
                userApi.getUser(mUserCallback(LoginUtil.this.activity, onFinish, onFailed, mustLaunch));
            }

            @Override
            public void failure(SkillzError e) {
                // onFailed runs before the toast, for every failure.
                onFailed.run();
                // An exact match on this message is the only thing that separates wrong
                // credentials from other failures.
                if (e.getMessage().equals("400 Bad Request")) {
                    Toast.makeText(LoginUtil.this.activity, "Please enter the correct user name/password", Toast.LENGTH_LONG).show();
                } else {
                    ContraUtils.log("LoginUtils", "e", e.getMessage());
                    Toast.makeText(LoginUtil.this.activity, "Error: service unavailable",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Callback for fetching the signed-in user. On success the user is saved as the current user
     * and the settings are fetched.
     *
     * @param context     A context from the calling activity
     * @param onFinish    A Runnable that will be executed when all of he login requirements have been
     *                    satisfied
     * @param onFailed    A Runnable that will be executed when a request fails
     * @param doNotUpdate If this is set to true, the fetched settings are stored in the global
     *                    preferences.
     */
    public Callback<User> mUserCallback(final Context context,
                                        final Runnable onFinish,
                                        final Runnable onFailed,
                                        final boolean doNotUpdate) {
        return new Callback<User>() {

            @Override
            public void success(User user, Response response) {
                // Tracking is initialised from the held Activity, not from the context argument.
                TrackManager.initTracker(activity.getApplicationContext());
                TrackManager.sendIdentityLinkEvent(user.getId());
                LanravoPreferences.instance(context).setShouldForceSaveAccount(false);

                // Check-in is not awaited. The steps below and getSettings go ahead regardless, so
                // onFailed from here and onFinish from getSettings can both run.
                userApi.userCheckin(user.getId(), new UserApi.DummyRequest(),
                        new LanravoCallback<Response>(null) {
                            @Override
                            public void success(Response models) {
                                ContraUtils.log(this.getClass().getSimpleName(), "i", "getUserCheckin success");
                            }

                            @Override
                            public void failure(SkillzError e) {
                                progress.dismiss();
                                ContraUtils.log("LoginUtils", "e", e.getMessage());
                                Toast.makeText(LoginUtil.this.activity, "Error: service unavailable", Toast.LENGTH_SHORT).show();
                                onFailed.run();
                            }
                        });

                // The database is cleared only when the lanravo.db file already exists. Both this
                // and the global preferences are cleared before the new user is stored; grant info
                // is the only thing kept.
                if (checkDatabase(context)) {
                    LanravoDBHelper.getInstance(context).clearDB();
                }
                LanravoPreferences.instance(context).clearPrefsExceptGrantInfo();

                LanravoModule.disableTutorialsForLogin(activity);

                // Set the current user
                mPrefs.updateUser(user);
                // Marks first launch and FTUE as done, so a user who just logged in skips
                // first-run screens.
                mPrefs.setFirstLaunch(false);
                mPrefs.setHasSeenFTUE(true);

                // Get the user settings
                lanravoApi.getSettings(new Callback<SettingCell[]>() {

                    @Override
                    public void success(SettingCell[] settings,
                                        Response response) {
                        if (doNotUpdate) {
                            prefGlobal.updateSettings(settings);
                        }
                        // onFinish runs only after settings arrive, whichever way doNotUpdate is
                        // set.
                        onFinish.run();
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        progress.dismiss();
                        ContraUtils.log("LoginUtils", "e", retrofitError.getMessage());
                        Toast.makeText(activity, "Error: service unavailable", Toast.LENGTH_SHORT).show();
                        onFailed.run();
                    }
                });

            }

            @Override
            public void failure(RetrofitError error) {
                progress.dismiss();
                ContraUtils.log("LoginUtils", "e", error.getMessage());
                Toast.makeText(activity, "Error: service unavailable", Toast.LENGTH_SHORT).show();
                onFailed.run();
            }
        };
    }

    private boolean checkDatabase(Context context) {
        // Only checks that the file exists; the database is not opened.
        File database = context.getDatabasePath("lanravo.db");
        return database.exists();
    }

    /**
     * Tutorial and FTUE flags are saved before HomeActivity starts, so it opens without first-run
     * screens. The source is finished only when it is a WelcomeActivity or HomeActivity and
     * shouldFinishSourceActivity is set.
     */
    public static void launchHomeAfterSignInNoFtue(Activity activity,
                                                   boolean shouldFinishSourceActivity,
                                                   boolean shouldClearTop,
                                                   boolean shouldLaunchSso) {

        LanravoUserPreferences.instance(activity).setSeenMainTutorial(true);
        LanravoUserPreferences.instance(activity).setFirstLaunch(false);
        LanravoUserPreferences.instance(activity).setHasSeenFTUE(true);

        Intent intent = new Intent(activity, HomeActivity.class);
        intent.putExtra("USER_DID_LOGIN", true);
        if (shouldLaunchSso) {
            intent.putExtra("LAUNCH_SSO", true);
        }

        if ((activity instanceof WelcomeActivity || activity instanceof HomeActivity) && shouldFinishSourceActivity) {
            activity.finish();
        }

        if (shouldClearTop) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        activity.startActivity(intent);
    }

    /**
     * On a fresh install, checks the backend for a "deferred friend" tournament and, if one is
     * found, deep links into joining it.
     *
     * @param finishActivity The callback {@code Runnable} run once the check is done, or right away
     *                       when it is not a fresh install.
     */
    public void checkDeferredFriendTournament(final Runnable finishActivity) {
        PreferencesManager.LanravoManager lanravoPreferencesManager = LanravoApplicationDelegate.getLanravoPreferencesManager();
        // A missing preferences manager counts as a fresh install, so the check still runs.
        if (lanravoPreferencesManager == null || lanravoPreferencesManager.isFreshInstall()) {
            ContraUtils.log(this.getClass().getSimpleName(), "d", "Checking for deferred friend tournament");
            userApi.getUserDeferredFriendTournament(new Callback<UserApi.DeferredTournamentResponse>() {
                @Override
                public void success(UserApi.DeferredTournamentResponse deferredTournamentResponse, Response response) {

                    // A deep link is made only when both match_code and match_id are present.
                    if (deferredTournamentResponse.match_code != null && deferredTournamentResponse.match_id != null) {
                        Intent deepLinkIntent =
                                LanravoApplicationDelegate.getDeepLinkUtil().
                                        getDirectIntent(null, deferredTournamentResponse.match_id, deferredTournamentResponse.match_code, 1);
                        LanravoApplicationDelegate.getDeepLinkUtil().processDeepLinkIntent(deepLinkIntent);
                    }
                    // finishActivity runs exactly once on every path: success, failure, or not a
                    // fresh install.
                    finishActivity.run();

                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    finishActivity.run();
                }
            });
        } else {
            finishActivity.run();
        }

    }
}

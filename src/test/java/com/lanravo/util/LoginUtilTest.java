/*
 * Robolectric tests of LoginUtil against a local ApiServer on the port of the app's API base URL,
 * so the app's real requests reach it. Each login waits for its finished or failed callback. The
 * tests then read the user and SDK SharedPreferences, the SQLite database, toasts, started
 * activities and the check-ins the server recorded. Static singletons are cleared before every
 * test so no state carries over.
 */
package com.lanravo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;

import com.lanravo.Await;
import com.lanravo.R;
import com.lanravo.activity.WelcomeActivity;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.db.LanravoDBHelper;
import com.lanravo.server.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoginUtilTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> outcomes = new ArrayList<>();
    private ApiServer server;
    private WelcomeActivity welcome;
    private LoginUtil login;

    @Before
    public void setUp() throws Exception {
        // LoginUtil and LanravoDBHelper keep static instances; clearing them makes each test bind
        // to its own activity and database.
        ReflectionHelpers.setStaticField(LoginUtil.class, "mInstance", null);
        ReflectionHelpers.setStaticField(LanravoDBHelper.class, "sInstance", null);
        // The port is taken from the api_base_url string, so the server stands where the app
        // already sends requests.
        server = new ApiServer(Uri.parse(app.getString(R.string.api_base_url)).getPort());
        server.addUser("racer", "secret");
        server.addUser("rival", "hunter2");
        // A server-side setting that a launching login is expected to copy into
        // lanravo_preferences.
        server.putSetting("replays", "on");
        server.start();
        welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        login = LoginUtil.getInstance(welcome);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, 0);
    }

    private String login(String user, String password, boolean mustLaunch) throws InterruptedException {
        outcomes.clear();
        // Records whichever callback fires first; the wait ends once one has.
        login.login(user, password, () -> outcomes.add("finished"), () -> outcomes.add("failed"), mustLaunch);
        Await.until(() -> !outcomes.isEmpty());
        return outcomes.get(0);
    }

    @Test
    public void loginSavesUserChecksInAndKeepsSettings() throws Exception {
        assertEquals("finished", login("racer", "secret", true));
        assertEquals("racer", prefs("lanravo_user_preferences").getString("username", null));
        // The user id is stored as a long; the server gives racer id 1.
        assertEquals(1, prefs("lanravo_user_preferences").getLong("user_id", 0));
        assertTrue(prefs("lanravo_user_preferences").getBoolean("has_seen_ftue", false));
        // Server settings are stored by name with a setting_ prefix.
        assertEquals("on", prefs("lanravo_preferences").getString("setting_replays", null));
        // The check-in follows the login's callback, so it is awaited on its own; it carries the
        // stored user id.
        Await.until(() -> !server.checkIns.isEmpty());
        assertEquals(List.of(1L), server.checkIns);
    }

    @Test
    public void anotherUserClearsTheDatabaseAndSettingsAreKeptOnlyWhenAsked() throws Exception {
        // commit writes synchronously, so the old username is in place before the login reads it.
        prefs("lanravo_user_preferences").edit().putString("username", "racer").commit();
        SQLiteDatabase db = LanravoDBHelper.getInstance(app).getWritableDatabase();
        db.execSQL("CREATE TABLE scores (points INTEGER)");
        db.execSQL("INSERT INTO scores VALUES (?)", new Object[]{120});
        assertEquals("finished", login("rival", "hunter2", false));
        // A login as a different user than the stored one leaves the scores table with no rows.
        // queryNumEntries would throw on a missing table, so the table itself remains.
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "scores"));
        assertEquals("rival", prefs("lanravo_user_preferences").getString("username", null));
        // With mustLaunch false, the server setting is not written.
        assertNull(prefs("lanravo_preferences").getString("setting_replays", null));
    }

    @Test
    public void wrongPasswordAndServerDownFailWithTheirToasts() throws Exception {
        assertEquals("failed", login("racer", "wrong", true));
        assertEquals("Please enter the correct user name/password", ShadowToast.getTextOfLatestToast());
        server.stop();
        assertEquals("failed", login("racer", "secret", true));
        // An unreachable server fails with a different toast from rejected credentials.
        assertEquals("Error: service unavailable", ShadowToast.getTextOfLatestToast());

        WelcomeActivity next = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The singleton is not reset here; getInstance with a new activity must switch it to that
        // activity.
        login = LoginUtil.getInstance(next);
        login("racer", "secret", true);
        // The server is still stopped, so this login fails; the toast's context shows the instance
        // now holds the second activity.
        assertSame(next, ReflectionHelpers.getField(ShadowToast.getLatestToast(), "mContext"));
    }

    @Test
    public void deferredTournamentOpensHomeOnAFreshInstallOnly() throws Exception {
        // The server holds a match id and join code to hand to this user after login.
        server.holdDeferredTournament("m-42", "JOIN42");
        login("racer", "secret", true);
        Runnable finish = () -> outcomes.add("finishActivity");
        outcomes.clear();
        // The runnable is called when the check ends, whatever its result.
        login.checkDeferredFriendTournament(finish);
        Await.until(() -> !outcomes.isEmpty());
        // On a fresh install with a held match, HomeActivity opens with the match id and code as
        // extras.
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("m-42", home.getStringExtra(DeepLinkUtil.MATCH_ID));
        assertEquals("JOIN42", home.getStringExtra(DeepLinkUtil.MATCH_CODE));

        // With nothing held, the check still calls the runnable.
        server.holdDeferredTournament(null, null);
        login.checkDeferredFriendTournament(finish);
        Await.until(() -> outcomes.size() == 2);
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        // Marking the package as updated after install makes isFreshInstall false.
        info.lastUpdateTime = info.firstInstallTime + 1;
        shadowOf(app.getPackageManager()).installPackage(info);
        server.holdDeferredTournament("m-43", "JOIN43");
        login.checkDeferredFriendTournament(finish);
        // Not a fresh install: the runnable runs at once, before any looper idling, and the held
        // match is not fetched into an intent.
        assertEquals(3, outcomes.size());
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity removes what it returns, so null here also shows that the empty
        // hold opened nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void launchHomeAfterSignInSkipsFirstRunScreens() {
        // With all three flags set, the intent must carry both booleans and CLEAR_TOP, the welcome
        // screen must finish, and the first-run preferences are marked done.
        LoginUtil.launchHomeAfterSignInNoFtue(welcome, true, true, true);
        Intent home = shadowOf(welcome).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("USER_DID_LOGIN", false));
        assertTrue(home.getBooleanExtra("LAUNCH_SSO", false));
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(welcome.isFinishing());
        SharedPreferences user = prefs("lanravo_user_preferences");
        assertTrue(user.getBoolean("seen_main_tutorial", false) && user.getBoolean("has_seen_ftue", false));
        assertFalse(user.getBoolean("first_launch", true));
    }

    @Test
    public void alertDialogShowsTheErrorAndOkClosesIt() {
        AlertDialog dialog = LoginUtil.getAlertDialog(welcome, "Race server is full");
        dialog.show();
        assertEquals("Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("Race server is full", shadowOf(dialog).getMessage().toString());
        // The neutral button closes the dialog once the looper runs the click.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }
}

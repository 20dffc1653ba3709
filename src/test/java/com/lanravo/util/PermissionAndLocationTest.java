/*
 * Robolectric tests of PermissionUtils and LocationUtils from the app component, driven through a
 * live HomeActivity. Permission requests answer an observer that appends "permission=granted" to
 * answers. The helpers play the system's part by calling onRequestPermissionsResult and by
 * clicking buttons on the GeneralAlertDialog that the soft prompt shows. Location tests set
 * provider fixes on the shadow LocationManager and read back "latitude,longitude,timestamp"
 * strings, including the static cache and the stored fallback.
 */
package com.lanravo.util;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.lanravo.Await;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.fragment.dialog.GeneralAlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionAndLocationTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> answers = new ArrayList<>();
    private final PermissionUtils.PermissionObserver observer = (permission, granted) -> answers.add(permission + "=" + granted);
    private HomeActivity home;
    private PermissionUtils permissions;
    private LocationUtils locations;

    @Before
    public void setUp() {
        // LocationUtils caches the last location in a static field; clearing it keeps one test's
        // fix from answering the next.
        ReflectionHelpers.setStaticField(LocationUtils.class, "sLastLocation", null);
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        permissions = LanravoApplicationDelegate.getAppComponent().permissionUtils();
        locations = LanravoApplicationDelegate.getAppComponent().locationUtils();
    }

    /** The system's answer to the last request, as Android hands it to the activity. */
    private void systemAnswers(int result) {
        // Checks that exactly the fine-location permission was requested before answering for it.
        String[] requested = shadowOf(home).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{ACCESS_FINE_LOCATION}, requested);
        // Delivers the answer the way Android does after its own permission dialog, with request
        // code 0.
        home.onRequestPermissionsResult(0, requested, new int[]{result});
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // The click posts work, so the looper is idled before the caller checks the outcome.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog shownDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        // The prompt is a DialogFragment found by GeneralAlertDialog.TAG; idling first lets the
        // fragment transaction commit.
        return (AlertDialog) ((DialogFragment) home.getSupportFragmentManager()
                .findFragmentByTag(GeneralAlertDialog.TAG)).getDialog();
    }

    @Test
    public void requestAnswersAtOnceWhenGrantedElseOnceFromTheSystem() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        permissions.requestPermission(ACCESS_FINE_LOCATION, observer);
        // Already granted: the observer is answered synchronously and the system is not asked.
        assertEquals(List.of(ACCESS_FINE_LOCATION + "=true"), answers);

        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION);
        permissions.requestPermission(ACCESS_FINE_LOCATION, observer);
        // Denied: nothing is answered until the system replies.
        assertEquals(1, answers.size());
        systemAnswers(PackageManager.PERMISSION_GRANTED);
        // A second system reply adds nothing, so the observer is answered only once per request.
        systemAnswers(PackageManager.PERMISSION_GRANTED);
        assertEquals(List.of(ACCESS_FINE_LOCATION + "=true", ACCESS_FINE_LOCATION + "=true"), answers);
    }

    @Test
    public void softPromptRequestsOnOkRemembersCancelThenOffersSettings() {
        // When a rationale is wanted, the version with title and messages shows a soft prompt
        // before asking the system.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true);
        permissions.requestPermission(ACCESS_FINE_LOCATION, "Location", "To find races near you", "Allow it in settings", observer);
        AlertDialog prompt = shownDialog();
        assertEquals("Location", ((TextView) prompt.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("To find races near you", ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        click(prompt, AlertDialog.BUTTON_POSITIVE);
        // OK leads to the system request; a denial there reaches the observer as false.
        systemAnswers(PackageManager.PERMISSION_DENIED);
        assertEquals(List.of(ACCESS_FINE_LOCATION + "=false"), answers);

        permissions.requestPermission(ACCESS_FINE_LOCATION, "Location", "To find races near you", "Allow it in settings", observer);
        // Cancel answers false without asking the system.
        click(shownDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(ACCESS_FINE_LOCATION + "=false", answers.get(1));
        // Cancel also records the denial in the SDK preferences.
        assertTrue(LanravoApplicationDelegate.getLanravoPreferencesManager().hasDeniedPermission(ACCESS_FINE_LOCATION));

        // Once a rationale is no longer wanted after a recorded denial, the settings message is
        // shown instead, with a Settings button.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, false);
        permissions.requestPermission(ACCESS_FINE_LOCATION, "Location", "To find races near you", "Allow it in settings", observer);
        AlertDialog settings = shownDialog();
        assertEquals("Allow it in settings", ((TextView) settings.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Settings", settings.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        click(settings, AlertDialog.BUTTON_POSITIVE);
        // Settings opens the app-details screen for this package for a result and adds no answer;
        // answers.get(2) below comes from the next request.
        Intent opened = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
        assertEquals("package:" + app.getPackageName(), opened.getDataString());

        // After another HomeActivity is built and paused, the request is answered false at once,
        // with no prompt.
        Robolectric.buildActivity(HomeActivity.class).setup().pause();
        permissions.requestPermission(ACCESS_FINE_LOCATION, "Location", "To find races near you", "Allow it in settings", observer);
        assertEquals(ACCESS_FINE_LOCATION + "=false", answers.get(2));
    }

    private static Location fix(String provider, double latitude, long time) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        // Longitude is fixed, so only latitude and time tell fixes apart.
        location.setLongitude(-122.25);
        location.setTime(time);
        return location;
    }

    @Test
    public void lastLocationIsTheNewestFixThenTheCacheAndNeedsPermission() {
        LocationManager manager = app.getSystemService(LocationManager.class);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 37.5, 1000));
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 38.5, 2000));
        // The network fix is newer (2000 ms against 1000 ms), but without the permission the
        // result is null.
        assertNull(locations.getLastLocation());

        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        String last = locations.getLastLocation();
        // Latitude and longitude print with six decimals and the fix time as a UTC timestamp; 38.5
        // shows the newer network fix won.
        assertTrue(last, last.matches("38\\.500000,-122\\.250000,\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ"));
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 40, 3000));
        // A later and newer fix is ignored: the first answer is cached and returned again.
        assertEquals(last, locations.getLastLocation());
    }

    @Test
    public void lastLocationFallsBackToTheStoredOneAndDropsAFutureCache() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        app.getSharedPreferences("lanravo_preferences", 0).edit().putString("last_location", "1.000000,2.000000,2020-01-01T00:00:00Z").commit();
        // A cached value stamped in the future is discarded, and the string stored under
        // last_location is returned instead.
        ReflectionHelpers.setStaticField(LocationUtils.class, "sLastLocation", "9,9,2999-01-01T00:00:00Z");
        assertEquals("1.000000,2.000000,2020-01-01T00:00:00Z", locations.getLastLocation());
    }

    @Test
    public void forcedUpdateGivesOneFreshFixOrNullOnDenial() throws Exception {
        List<String> received = new ArrayList<>();
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        // Asks for a new fix instead of the cached one and calls back once when it arrives.
        locations.getForceUpdatedLocation(received::add);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix(LocationManager.GPS_PROVIDER, 51.25, 5000));
        Await.until(() -> !received.isEmpty());
        // The simulated fix reaches the callback in the same format as getLastLocation.
        assertTrue(received.get(0), received.get(0).startsWith("51.250000,-122.250000,"));

        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION);
        locations.getForceUpdatedLocation(received::add);
        // With the permission denied, the call asks the system first, and a denial calls back with
        // null.
        systemAnswers(PackageManager.PERMISSION_DENIED);
        assertEquals(2, received.size());
        assertNull(received.get(1));
    }
}

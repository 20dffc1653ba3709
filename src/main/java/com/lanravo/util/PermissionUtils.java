package com.lanravo.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import com.lanravo.R;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.storage.PreferencesManager;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * This class will handle all the boilerplate needed to handle runtime permissions.
 */

@Singleton
public class PermissionUtils {

    public static final String TAG = "PERMISSION_UTILS";

    /** used when we send users to app settings.*/
    public static final int SETTINGS_REQUEST_CODE = 151;

    public int comingBackFromSettingsCount = 0;
    public String settingPermissionToCheck;

    @NonNull
    @Inject Context mContext;

    @Nullable
    @Inject @Named("Current") Provider<Activity> mActivity;

    @NonNull
    @Inject PreferencesManager.LanravoManager mLanravoPreferences;

    @NonNull
    @Inject PreferencesManager.LanravoManager mPreferencesManager;

    public interface PermissionObserver {
        /**
         * Callback whenever permission is granted or denied
         * @param permission: The permission being granted/denied
         * @param granted     true if granted, false if denied
         */
        void onPermissionResult(String permission, boolean granted);
    }

    /**
     * Keyed by permission name, so at most one observer is pending per permission. A second
     * request for the same permission replaces the first observer, which is then never called.
     */
    private Map<String, PermissionObserver> mObservers = new HashMap<>();

    @Inject
    PermissionUtils() {
        // Hide the constructor
    }

    /**
     * requestPermission is the method normally called to get approval to use any of the granted
     * Android permissions available in the Activity.checkSelfPermission docs here:
     * https://developer.android.com/reference/android/app/Activity.html#checkSelfPermission(java.lang.String)
     *
     * If user already granted the app permission, the PermissionsObserver will just receive a
     * 'true' result as soon as the method is called because we are short circuiting the system
     * requests if we already have the permission granted.
     *
     * If user has not granted the app permission, we will ask the system for approval via the
     * Android request permissions dialog.
     *
     * @param permission: The permission are asking of the user.
     * @param observer: The observer that will be observing the result of whether or not the user
     *                  granted this permission or not.
     */
    @SuppressLint("NewApi")
    public void requestPermission(@NonNull String permission, @NonNull PermissionObserver observer) {
        // Answers synchronously on the caller's thread when the permission is already granted,
        // with no system dialog.
        if (hasPermission(permission)) {
            observer.onPermissionResult(permission, true);
            return;
        }
        doRequestPermission(permission, observer);
    }

    /**
     * requestPermission is the method normally called to get approval to use any of the granted
     * Android permissions available in the Activity.checkSelfPermission docs here:
     * https://developer.android.com/reference/android/app/Activity.html#checkSelfPermission(java.lang.String)
     *
     * If user already granted the app permission, the PermissionsObserver will just receive a
     * 'true' result as soon as the method is called because we are short circuiting the system
     * requests if we already have the permission granted.
     *
     * If the system indicates that a rationale should be shown and the soft prompt message is a
     * non-zero length string, we will show a soft prompt message.  An example soft
     * prompt might read:
     *
     * Title: "Storage Permission"
     * Message: "This app needs to read and write data"
     *
     * If user has not previously denied the permission, we will ask the system for approval via the
     * Android request permissions dialog. Otherwise a prompt offering to open the app
     * settings is shown.
     *
     * @param permission: The permission are asking of the user.
     * @param observer: The observer that will be observing the result of whether or not the user
     *                  granted this permission or not.
     */
    @SuppressLint("NewApi")
    public void requestPermission(@NonNull String permission,
                                  String title,
                                  String message,
                                  String settingsMessage,
                                  @NonNull PermissionObserver observer) {

        // We already have it so call back and return..
        boolean granted = hasPermission(permission);
        if (granted
            || mActivity.get() == null) {
            // With no current Activity nothing can be asked, and the observer is told false.
            observer.onPermissionResult(permission, granted);
            return;
        }

        // For Marshmallow+
        boolean showRationale = mActivity.get().shouldShowRequestPermissionRationale(permission);
        if (showRationale) {
            // - Custom soft prompt messaging
            showSoftPromptWithRationale(permission, title, message, observer);
        } else if (!mLanravoPreferences.hasDeniedPermission(permission)) {
            doRequestPermission(permission, observer);
        } else {
            showSoftPromptWithGoToSettings(permission, settingsMessage, observer);
        }
    }

    @SuppressLint("NewApi")
    private void showSoftPromptWithRationale(@NonNull final String permission,
                                             String title,
                                             String message,
                                             @NonNull final PermissionObserver observer) {
        // A null or empty message skips the prompt and goes straight to the system dialog.
        boolean showSoftPrompt = (message != null && message.length() > 0);
        if (!showSoftPrompt) {
            doRequestPermission(permission, observer);
            return;
        }

        GeneralAlertDialog generalAlertDialog = GeneralAlertDialog.newInstance(title, message, "OK");
        GeneralAlertDialog.NoticeDialogListener noticeDialog = new GeneralAlertDialog.NoticeDialogListener() {
            @Override
            public void onDialogPositiveClick(DialogFragment dialog) {
                doRequestPermission(permission, observer);
            }
            @Override
            public void onDialogNegativeClick(DialogFragment dialog) {
                observer.onPermissionResult(permission, false);
                // Recorded so later requests without a rationale go to the settings prompt instead
                // of the system dialog.
                mLanravoPreferences.setHasDeniedPermission(permission);
            }
        };

        // setListener is called on the class, not on this dialog instance.
        GeneralAlertDialog.setListener(noticeDialog);
        // The current Activity must be an AppCompatActivity, or this cast throws. If there is no
        // Activity, no dialog is shown and the observer is never called.
        AppCompatActivity currentActivity = (AppCompatActivity) mActivity.get();
        if (currentActivity != null) {
            generalAlertDialog.show(currentActivity.getSupportFragmentManager());
        }
    }

    private void showSoftPromptWithGoToSettings(@NonNull final String permission,
                                                String message,
                                                @NonNull final PermissionObserver observer) {
        GeneralAlertDialog generalAlertDialog = GeneralAlertDialog.newInstance(message, true, true);
        generalAlertDialog.setOkButtonText(HomeActivity.getHomeActivity().getResources().getString(R.string.settings));
        GeneralAlertDialog.NoticeDialogListener noticeDialog = new GeneralAlertDialog.NoticeDialogListener() {
            @Override
            public void onDialogPositiveClick(DialogFragment dialog) {
                Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                i.setData(Uri.parse("package:" + mContext.getPackageName()));
                i.putExtra("Permission", permission);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

                // The observer stays registered and is removed only by onRequestPermissionsResult.
                // Returning from settings does not call it.
                addObserver(permission, observer);
                settingPermissionToCheck = permission;
                try {
                    mActivity.get().startActivityForResult(i, SETTINGS_REQUEST_CODE);
                    // Incremented only after a successful launch. If settings cannot be opened,
                    // the observer stays registered and is never called.
                    comingBackFromSettingsCount++;
                } catch (ActivityNotFoundException anf) {
                    // No need to do anything except prevent a crash in case the user clears the App Details from the phone apps listing
                }
            }
            @Override
            public void onDialogNegativeClick(DialogFragment dialog) {
                observer.onPermissionResult(permission, false);
            }
        };

        GeneralAlertDialog.setListener(noticeDialog);
        AppCompatActivity currentActivity = (AppCompatActivity) mActivity.get();
        if (currentActivity != null) {
            generalAlertDialog.show(currentActivity.getSupportFragmentManager());
        }
    }

    /**
     * If we have the permission granted, return true.
     * If we do not have the permission granted, return false.
     *
     * @param permission the permission to check against.
     * @return should it be granted.
     */
    public boolean hasPermission(String permission) {
        Activity activity = mActivity.get();
        if (activity == null) {
            // Without a current Activity, the permission is reported as not granted.
            return false;
        }
        return ContextCompat.checkSelfPermission(mActivity.get(), permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Helper method to do the actual permission request.  Assumes the activity is visible and the
     * caller has performed any additional processing in order to provide some type of context as to
     * why the permission is required other than the dialog system sources.
     *
     * @param permission the permission that should be requested.
     * @param observer   the observer to be notified when the result is available.
     */
    @TargetApi(23)
    @RequiresApi(api = 23)
    private void doRequestPermission(@NonNull final String permission, @NonNull final PermissionObserver observer) {
        // Checked again because a soft prompt may call this later, after the permission state has
        // changed.
        if (hasPermission(permission)) {
            observer.onPermissionResult(permission, true);
            return;
        }

        final Activity activity = mActivity.get();
        if (activity == null) {
            observer.onPermissionResult(permission, false);
            return;
        }

        // Registered before the request, so a result cannot arrive before its observer is in
        // place.
        addObserver(permission, observer);
        // The request code is always 0. Results are matched by permission name, not by request
        // code.
        ActivityCompat.requestPermissions(activity, new String[]{permission}, 0);
    }

    private synchronized void addObserver(final String permission, final PermissionObserver observer) {
        mObservers.put(permission, observer);
    }

    private synchronized void removeObserver(final String permission) {
        mObservers.remove(permission);
    }

    public void onRequestPermissionsResult(
            final int requestCode,
            final @NonNull String[] permissions,
            final @NonNull int[] grantResults) {
        // permissions and grantResults are parallel arrays, so index keeps them aligned. A
        // cancelled request delivers empty arrays, which leaves pending observers in place.
        int index = 0;
        for (final String permission : permissions) {
            PermissionObserver observer = mObservers.get(permission);
            if (observer != null) {
                observer.onPermissionResult(permission, grantResults[index] == PackageManager.PERMISSION_GRANTED);
                // Removed after notifying, so each observer gets at most one result.
                removeObserver(permission);
            }
            index++;
        }
    }
}

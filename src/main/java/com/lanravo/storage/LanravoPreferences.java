/*
 * Wraps the "lanravo_preferences" SharedPreferences, which hold the access token, a force-save
 * flag, per-permission denial flags, the last location, HTTP ETags per URL and the server
 * settings, each under its own key or key prefix. Every write uses apply, so readers see the new
 * value at once and it reaches disk in the background. isFreshInstall reads the package's install
 * times rather than a stored flag.
 */
package com.lanravo.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.lanravo.model.SettingCell;

/**
 * The SDK's global preferences, kept in SharedPreferences. The grant (access token) survives
 * {@link #clearPrefsExceptGrantInfo()}.
 */
public class LanravoPreferences implements PreferencesManager.LanravoManager {

    static final String PREFS_NAME = "lanravo_preferences";
    private static final String ACCESS_TOKEN = "grant_access_token";
    private static final String FORCE_SAVE_ACCOUNT = "should_force_save_account";
    private static final String DENIED_PERMISSION = "denied_permission_";
    private static final String LAST_LOCATION = "last_location";
    private static final String ETAG = "etag_";
    /**
     * A prefix is joined with the item's name, for example "etag_" plus the URL, so each URL,
     * permission or setting gets its own key.
     */
    private static final String SETTING = "setting_";

    private final Context mContext;
    private final SharedPreferences mPreferences;

    private LanravoPreferences(Context context) {
        mContext = context;
        mPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static LanravoPreferences instance(Context context) {
        // Each call makes a new wrapper, and all wrappers share one preferences file.
        return new LanravoPreferences(context.getApplicationContext());
    }

    public String getAccessToken() {
        return mPreferences.getString(ACCESS_TOKEN, null);
    }

    public void setAccessToken(String accessToken) {
        mPreferences.edit().putString(ACCESS_TOKEN, accessToken).apply();
    }

    public void setShouldForceSaveAccount(boolean shouldForceSaveAccount) {
        mPreferences.edit().putBoolean(FORCE_SAVE_ACCOUNT, shouldForceSaveAccount).apply();
    }

    public void clearPrefsExceptGrantInfo() {
        String accessToken = getAccessToken();
        // The editor performs clear before the puts of the same edit, so the saved token is
        // written back; if the token was null, the key stays absent.
        mPreferences.edit().clear().putString(ACCESS_TOKEN, accessToken).apply();
    }

    public void updateSettings(SettingCell[] settings) {
        SharedPreferences.Editor editor = mPreferences.edit();
        for (SettingCell setting : settings) {
            // For example, the name "theme" with the value "dark" is stored under "setting_theme";
            // for a repeated name the last value wins, and all settings are saved in one apply.
            editor.putString(SETTING + setting.name, setting.value);
        }
        editor.apply();
    }

    @Override
    public boolean hasDeniedPermission(String permission) {
        return mPreferences.getBoolean(DENIED_PERMISSION + permission, false);
    }

    @Override
    public void setHasDeniedPermission(String permission) {
        // Only ever sets true; within this class, a denial is cleared only by
        // clearPrefsExceptGrantInfo.
        mPreferences.edit().putBoolean(DENIED_PERMISSION + permission, true).apply();
    }

    @Override
    public String getLastLocation() {
        return mPreferences.getString(LAST_LOCATION, null);
    }

    @Override
    public String getETag(String url) {
        return mPreferences.getString(ETAG + url, null);
    }

    @Override
    public void setETag(String url, String eTag) {
        mPreferences.edit().putString(ETAG + url, eTag).apply();
    }

    @Override
    public void removeETag(String url) {
        mPreferences.edit().remove(ETAG + url).apply();
    }

    @Override
    public boolean isFreshInstall() {
        try {
            PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            // Equal times mean the package has not been updated since it was installed.
            return info.firstInstallTime == info.lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            // A package that cannot be found counts as a fresh install.
            return true;
        }
    }
}

/*
 * Declares the preference storage the SDK reads through: the HTTP client reads and writes ETags by
 * URL around each GET, and the permission code records and checks denials.
 */
package com.lanravo.storage;

/**
 * The SDK's stored preferences, by the part that uses them.
 */
public interface PreferencesManager {

    /**
     * The SDK's own preferences: permission denials, the last location and the ETags of updated
     * files. {@link LanravoPreferences} keeps them.
     */
    interface LanravoManager {
        boolean hasDeniedPermission(String permission);
        /**
         * Records a denial for the named permission so later requests can tell it was refused
         * before.
         */
        void setHasDeniedPermission(String permission);
        /** The stored "latitude,longitude,timestamp", or null. */
        String getLastLocation();
        /**
         * Keyed by the full request URL, so one path on two hosts keeps two separate ETags.
         */
        String getETag(String url);
        void setETag(String url, String eTag);
        void removeETag(String url);
        /** True until the app is first updated after install. */
        boolean isFreshInstall();
    }
}

/*
 * Stand-in for Fabric's crash-reporting set-up (not served): with() keeps the kits it is given.
 * Nothing is sent anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Fabric {

    private static volatile Fabric sInstance;
    private final List<Object> mKits;

    private Fabric(Object[] kits) {
        mKits = Collections.unmodifiableList(Arrays.asList(kits));
    }

    public static Fabric with(Context context, Object... kits) {
        // Each call replaces the instance, unlike Fabric, which keeps the first one.
        sInstance = new Fabric(kits);
        return sInstance;
    }

    /** The Fabric that the last with() set up, or null. */
    public static Fabric getInstance() {
        return sInstance;
    }

    public List<Object> getKits() {
        return mKits;
    }
}

/*
 * Test helper that polls a condition, running the Robolectric main looper between checks.
 */
package com.lanravo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the main looper until condition holds, for work that other threads hand back to it. */
public final class Await {
    public static void until(BooleanSupplier condition) throws InterruptedException {
        // Checks every 5 ms for up to 10 s; a condition already true returns at once, and the
        // deadline fails with AssertionError.
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); Thread.sleep(5)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}

/*
 * Boots the app's launcher activity under Robolectric with the HostSurfaceView shadow, finds its
 * SurfaceView and plays the window's surface lifecycle against it. Along the way it prints the
 * installed crash-reporting kits, the holder class, the frames drawn and the surface events the
 * activity recorded. Each surface event is followed by idling the main looper, so work the
 * activity posted in response runs before its fields are read.
 */
package com.qualato.caverun;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceView;

import com.unity3d.player.UnityPlayerActivity;

import io.fabric.sdk.android.Fabric;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

/**
 * Starts the app as Android would under Robolectric: the manifest's launcher activity, then the
 * window's surface events, printing what the Unity stand-in received.
 * Run: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSurfaceView.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class name comes from the manifest's launcher intent, so the test starts whatever
        // activity the app declares; the cast on the next line requires it to be a
        // UnityPlayerActivity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the activity through create, start and resume before it is returned.
        UnityPlayerActivity unity = (UnityPlayerActivity) Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("Launched " + launcher.getName() + "; crash reporting kits: " + Fabric.getInstance().getKits());

        SurfaceView view = HostSurfaceView.find(unity);
        System.out.println("Unity's view holder: " + view.getHolder().getClass().getName());
        HostSurfaceView.surfaceCreated(view);
        // 1080 by 1920 is the width and height the callbacks receive as the new surface size.
        HostSurfaceView.surfaceChanged(view, 1080, 1920);
        // Advances the main looper's clock by 100 ms and runs the messages due in that time, so
        // frames posted after the size change are drawn before framesDrawn is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The comparison is by identity: the suffix appears only when the surface last drawn into
        // is the very object the holder returns.
        System.out.println("Unity drew " + unity.framesDrawn + " frames into " + unity.lastSurface
                + (unity.lastSurface == view.getHolder().getSurface() ? " (the window's surface)" : ""));
        HostSurfaceView.surfaceDestroyed(view);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Unity received: " + unity.surfaceEvents);
    }
}

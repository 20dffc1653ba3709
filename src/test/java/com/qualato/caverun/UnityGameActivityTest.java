/*
 * Robolectric tests that open LanravoUnityPlayerActivity with or without a current match and
 * tournament and with the RECORD_REPLAY extra set or not. They fire the HostSurfaceView surface
 * callbacks and check which Surface the activity hands on and where EGL sends each frame. Shadows
 * of EGL14 and EGLExt record the window behind each EGL surface, every swap and every presentation
 * time, and the SurfaceTexture shadow gives rising timestamps. The run helper steps the render
 * thread's looper and the main looper in 16 ms frames. The recorders are static and outlive each
 * test, so setUp empties them and tearDown clears the LanravoContext match and tournament.
 */
package com.qualato.caverun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Surface;
import android.view.SurfaceView;

import com.lanravo.context.LanravoContext;
import com.lanravo.model.Match;
import com.lanravo.model.Tournament;

import io.fabric.sdk.android.Fabric;

import net.ixvaza.streaming.video.source.ProjectionVideoSource;
import net.ixvaza.streaming.video.source.ProjectionVideoSourceTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowSurfaceTexture;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostSurfaceView.class, UnityGameActivityTest.RecordingEGL.class,
        UnityGameActivityTest.RecordingEGLExt.class, UnityGameActivityTest.TimedSurfaceTexture.class})
public class UnityGameActivityTest {

    /** What EGL was asked: the window behind each surface, swaps and presentation times. */
    @Implements(EGL14.class)
    public static class RecordingEGL extends ShadowEGL14 {
        /**
         * Keyed by identity, so a lookup matches the exact EGLSurface object that
         * eglCreateWindowSurface returned. It is synchronized because the render thread writes
         * while the test thread reads. Each swap looks up its window here.
         */
        static final Map<EGLSurface, Object> windows = Collections.synchronizedMap(new IdentityHashMap<>());
        /**
         * One entry per eglSwapBuffers, in call order: the Surface or SurfaceTexture the swapped
         * EGL surface was made on, or null for a surface not made through the recording
         * eglCreateWindowSurface.
         */
        static final List<Object> swaps = Collections.synchronizedList(new ArrayList<>());
        /**
         * A latch of count 0 lets eglInitialize through at once. A test swaps in a count-1 latch
         * to hold the render thread inside EGL setup until it counts down. The field is volatile
         * so the render thread sees the new latch.
         */
        static volatile CountDownLatch initGate = new CountDownLatch(0);

        @Implementation
        protected static boolean eglInitialize(EGLDisplay display, int[] major, int majorOffset, int[] minor, int minorOffset) {
            try {
                initGate.await();
            } catch (InterruptedException e) {
                // The shadow method cannot throw InterruptedException, so an interrupt during the
                // wait becomes an unchecked exception on the waiting thread instead of going on to
                // initialize.
                throw new RuntimeException(e);
            }
            return ShadowEGL14.eglInitialize(display, major, majorOffset, minor, minorOffset);
        }

        @Implementation
        protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attributes, int offset) {
            EGLSurface surface = ShadowEGL14.eglCreateWindowSurface(display, config, window, attributes, offset);
            windows.put(surface, window);
            return surface;
        }

        @Implementation
        protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
            // Records the window rather than the EGLSurface, so tests compare swaps directly with
            // Surfaces. It always reports success and never calls through to ShadowEGL14.
            swaps.add(windows.get(surface));
            return true;
        }
    }

    @Implements(EGLExt.class)
    public static class RecordingEGLExt {
        static final List<Long> presentationTimes = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long time) {
            // Nanoseconds in call order, from any EGL surface; the recording test expects entries
            // here only for encoder frames.
            presentationTimes.add(time);
            return true;
        }
    }

    /** Each frame's timestamp is the count of timestamps read so far, times 1000. */
    @Implements(SurfaceTexture.class)
    public static class TimedSurfaceTexture extends ShadowSurfaceTexture {
        /**
         * Shared by every SurfaceTexture and reset only in setUp, so timestamps keep rising across
         * all textures within one test.
         */
        static long reads;

        @Implementation
        protected long nativeGetTimestamp() {
            // Pre-increment: the first read returns 1000, the second 2000, and a read never
            // returns 0.
            return ++reads * 1000;
        }
    }

    private ActivityController<LanravoUnityPlayerActivity> controller;
    private LanravoUnityPlayerActivity activity;
    private SurfaceView view;

    @Before
    public void setUp() {
        RecordingEGL.windows.clear();
        RecordingEGL.swaps.clear();
        RecordingEGLExt.presentationTimes.clear();
        TimedSurfaceTexture.reads = 0;
    }

    @After
    public void tearDown() {
        LanravoContext.setCurrentMatch(null);
        LanravoContext.setCurrentTournament(null);
    }

    // A null replayEnabled leaves LanravoContext with no match or tournament. True or false sets
    // both, with the flag on the tournament. setup() takes the activity through create, start,
    // resume and visible before the view is looked up.
    private void start(Boolean replayEnabled, boolean recordExtra) {
        if (replayEnabled != null) {
            Tournament tournament = new Tournament();
            tournament.replayEnabled = replayEnabled;
            LanravoContext.setCurrentMatch(new Match());
            LanravoContext.setCurrentTournament(tournament);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LanravoUnityPlayerActivity.class)
                .putExtra("com.lanravo.sdk.RECORD_REPLAY", recordExtra);
        controller = Robolectric.buildActivity(LanravoUnityPlayerActivity.class, intent).setup();
        activity = controller.get();
        view = HostSurfaceView.find(activity);
    }

    /** Runs what the main and render threads have queued, frames times. */
    private void run(int frames) {
        // Null when the activity started no render thread; then only the main looper is stepped.
        Handler render = ReflectionHelpers.getField(activity, "mHandler");
        // i runs from 0 to frames, so run(0) is one pass that drains queued work without moving
        // the clock, and run(3) adds three 16 ms steps, 48 ms in all. The render looper is idled
        // before and after the main one, so work that either thread posts to the other within a
        // step is drained in that step.
        for (int i = 0; i <= frames; i++) {
            if (render != null) shadowOf(render.getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(i == 0 ? 0 : 16));
            if (render != null) shadowOf(render.getLooper()).idle();
        }
    }

    private Surface windowSurface() {
        return ReflectionHelpers.getField(view, "mSurface");
    }

    @Test
    public void startWithoutMatchGivesUnityTheWindowSurfaceEvents() {
        start(null, false);
        // The kit Fabric holds must be the activity's own Crashlytics instance.
        assertSame(activity.mCrashlytics, Fabric.getInstance().getKits().get(0));
        assertEquals("LanravoSurfaceHolder", view.getHolder().getClass().getSimpleName());

        HostSurfaceView.surfaceCreated(view);
        HostSurfaceView.surfaceChanged(view, 640, 480);
        // Three frames must let the activity draw by itself (framesDrawn > 0), while the empty
        // swaps list shows that none of it went through EGL.
        run(3);
        HostSurfaceView.surfaceDestroyed(view);
        run(0);

        assertEquals(List.of("created", "changed 640x480", "destroyed"), activity.surfaceEvents);
        assertSame(view.getHolder(), activity.lastHolder);
        assertSame(windowSurface(), activity.lastSurface);
        assertTrue(activity.framesDrawn > 0);
        assertTrue(RecordingEGL.swaps.isEmpty());
    }

    @Test
    public void replaysOffOrNoRecordRequestLeavesUnityOnTheWindowSurface() {
        // Two starts in one test: replays off with the extra on, then replays on with the extra
        // off. setUp does not run between them, so the empty windows map covers both starts.
        for (boolean replays : new boolean[]{false, true}) {
            start(replays, !replays);
            HostSurfaceView.surfaceCreated(view);
            run(1);
            assertSame(windowSurface(), activity.lastSurface);
            assertTrue(RecordingEGL.windows.isEmpty());
        }
    }

    @Test
    public void recordingBlitsUnityFramesToWindowAndEverySecondOneToTheEncoder() throws Exception {
        start(true, true);
        HostSurfaceView.surfaceCreated(view);
        HostSurfaceView.surfaceChanged(view, view.getWidth(), view.getHeight());
        run(0);
        // With replays on and the extra set, Unity gets a texture-backed Surface of its own, and
        // the only EGL window surface is on the view's real Surface.
        Surface texture = activity.lastSurface;
        assertNotSame(windowSurface(), texture);
        assertSame(windowSurface(), RecordingEGL.windows.values().iterator().next());

        // A stop before any recording changes nothing.
        LocalBroadcastManager.getInstance(activity).sendBroadcastSync(new Intent(ProjectionVideoSource.STOP_RECORDING_SURFACE));
        run(4);
        // The holder answers getSurface with Unity's texture Surface, not the window's.
        assertSame(texture, view.getHolder().getSurface());
        // Every swap so far went to the window, and four 16 ms frames must give at least three.
        assertEquals(Collections.nCopies(RecordingEGL.swaps.size(), windowSurface()), RecordingEGL.swaps);
        assertTrue(RecordingEGL.swaps.size() >= 3);

        RecordingEGL.swaps.clear();
        // 7 here is only the GL texture name behind this Surface.
        Surface encoder = new Surface(new SurfaceTexture(7));
        ProjectionVideoSource source = ProjectionVideoSourceTest.startEncoder(activity, encoder);
        run(0);
        // The width is fixed at 1280 and the height follows the view's aspect, rounded to a
        // multiple of 16. For an 854x480 view, 1280*480/854 = 719.4, /16 = 44.96, which rounds to
        // 45, times 16 gives 720.
        Point size = ReflectionHelpers.getField(source, "mVideoSize");
        assertEquals(1280, size.x);
        assertEquals(Math.round(1280.0 * view.getHeight() / view.getWidth() / 16) * 16, size.y);
        // The encoder Surface now has its own EGL window surface next to the window's.
        assertTrue(RecordingEGL.windows.containsValue(encoder));

        long readsBefore = TimedSurfaceTexture.reads;
        run(6);
        int frames = Collections.frequency(RecordingEGL.swaps, windowSurface());
        assertTrue(frames >= 4);
        // The encoder gets every second window frame, starting with the first, so (frames + 1) / 2
        // swaps: 5 window frames give 3, and 4 give 2.
        assertEquals((frames + 1) / 2, Collections.frequency(RecordingEGL.swaps, encoder));
        List<Long> expected = new ArrayList<>();
        // Expected times are the odd-numbered timestamp reads after readsBefore, one per encoder
        // swap, times 1000. readsBefore 4 gives reads 5, 7, 9 and times 5000, 7000, 9000;
        // readsBefore 5 starts at 7. The list was not cleared along with swaps, so window-only
        // frames must have set no presentation time.
        long firstEven = readsBefore % 2 == 0 ? readsBefore + 1 : readsBefore + 2;
        for (long read = firstEven; expected.size() < (frames + 1) / 2; read += 2) expected.add(read * 1000);
        assertEquals(expected, RecordingEGLExt.presentationTimes);

        // beforeStop announces the stop, and run(0) lets the render thread act on it before swaps
        // are cleared. The next three frames must then reach only the window.
        source.beforeStop();
        run(0);
        RecordingEGL.swaps.clear();
        run(3);
        assertFalse(RecordingEGL.swaps.contains(encoder));

        // Pausing and stopping the activity must release Unity's texture Surface.
        controller.pause().stop();
        run(0);
        assertFalse(texture.isValid());

        // These are read before destroy. Destroy must end the render looper's thread, joined for
        // up to 5 s, and unregister the activity's receiver from LocalBroadcastManager, whose
        // mReceivers map is checked for it.
        Handler render = ReflectionHelpers.getField(activity, "mHandler");
        Object receiver = ReflectionHelpers.getField(activity, "mBroadcastReceiver");
        controller.destroy();
        render.getLooper().getThread().join(5000);
        assertFalse(render.getLooper().getThread().isAlive());
        Map<?, ?> receivers = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(activity), "mReceivers");
        assertFalse(receivers.containsKey(receiver));
    }

    @Test
    public void recordingSurfaceBeforeEglIsSetUpWithGl() throws Exception {
        // A count-1 latch holds the render thread inside eglInitialize, so the encoder Surface
        // arrives before EGL is set up and must be kept in mRecordingSurface.
        RecordingEGL.initGate = new CountDownLatch(1);
        Surface encoder = new Surface(new SurfaceTexture(7));
        try {
            start(true, true);
            ProjectionVideoSourceTest.startEncoder(activity, encoder);
            shadowOf(Looper.getMainLooper()).idle();
            assertSame(encoder, ReflectionHelpers.getField(activity, "mRecordingSurface"));
        } finally {
            // Counting down in finally frees the render thread even when an assertion in the try
            // fails.
            RecordingEGL.initGate.countDown();
        }
        HostSurfaceView.surfaceCreated(view);
        // Once the window surface exists and frames run, the kept Surface is taken into GL, the
        // field goes back to null, and the Surface receives swaps.
        run(4);
        assertNull(ReflectionHelpers.getField(activity, "mRecordingSurface"));
        assertTrue(RecordingEGL.swaps.contains(encoder));
    }
}

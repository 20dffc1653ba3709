/*
 * Robolectric test of the broadcasts ProjectionVideoSource sends through LocalBroadcastManager
 * over an encoder's life. It sends NEW_RECORDING_SURFACE with the Surface and its size once set
 * up, then STOP_RECORDING_SURFACE on beforeStop, then releases the Surface on afterStop.
 * startEncoder builds the encoder and source and is also called from UnityGameActivityTest, so a
 * change to it affects both tests.
 */
package net.ixvaza.streaming.video.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProjectionVideoSourceTest {

    /**
     * The encoder's part: a 1280x720 surface-input encoder set up around the source. Robolectric
     * has no encoder surface, so encoderSurface stands in for it after beforeMediaCodecStart.
     */
    public static ProjectionVideoSource startEncoder(Context context, Surface encoderSurface) throws IOException {
        // Registers an AVC encoder with ShadowMediaCodec so that createEncoderByType finds one.
        // 1024 and 1024 are its input and output buffer sizes, and the lambda writes nothing out.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> { }));
        MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720);
        // COLOR_FormatSurface makes the encoder take frames from an input Surface instead of from
        // buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 4_000_000);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        ProjectionVideoSource source = new ProjectionVideoSource(context, 0, null);
        source.beforeMediaCodecStart(codec);
        // Called after beforeMediaCodecStart; the test asserts that this is the Surface broadcast.
        source.setSurface(encoderSurface);
        return source;
    }

    @Test
    public void announcesTheEncoderSurfaceWithItsSizeThenTheStopThenReleasesIt() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter(ProjectionVideoSource.NEW_RECORDING_SURFACE);
        filter.addAction(ProjectionVideoSource.STOP_RECORDING_SURFACE);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);

        Surface surface = new Surface(new SurfaceTexture(1));
        ProjectionVideoSource source = startEncoder(context, surface);
        // The NEW broadcast arrives only once the main looper is idled; it is not delivered inside
        // startEncoder.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
        assertEquals(ProjectionVideoSource.NEW_RECORDING_SURFACE, received.get(0).getAction());
        assertSame(surface, received.get(0).getParcelableExtra(ProjectionVideoSource.SURFACE_KEY));
        // 1280x720 is the size set in the MediaFormat.
        assertEquals(new Point(1280, 720), received.get(0).getParcelableExtra(ProjectionVideoSource.SURFACE_SIZE_KEY));

        source.beforeStop();
        // No idle is needed here: the STOP broadcast is delivered within beforeStop itself and
        // carries the same Surface.
        assertEquals(2, received.size());
        assertEquals(ProjectionVideoSource.STOP_RECORDING_SURFACE, received.get(1).getAction());
        assertSame(surface, received.get(1).getParcelableExtra(ProjectionVideoSource.SURFACE_KEY));

        // The Surface stays valid through beforeStop. afterStop releases it, and a second
        // afterStop must not throw.
        assertTrue(surface.isValid());
        source.afterStop();
        assertFalse(surface.isValid());
        source.afterStop();
    }
}

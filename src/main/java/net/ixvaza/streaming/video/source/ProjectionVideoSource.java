/*
 * Feeds a MediaCodec encoder through its input surface rather than through frame buffers: it
 * creates that surface and broadcasts it, with the encoder's output size, over
 * LocalBroadcastManager so a receiver can draw into it. The flow is that beforeMediaCodecStart
 * reads the size and calls setSurface, which sends NEW_RECORDING_SURFACE. Later, beforeStop sends
 * STOP_RECORDING_SURFACE synchronously with the same surface, and afterStop releases it. The
 * remaining hooks do nothing or return null or false.
 */
package net.ixvaza.streaming.video.source;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Surface;

import java.lang.ref.WeakReference;
import java.util.Map;

import net.ixvaza.streaming.hw.NV21Convertor;

/**
 * A video source that hands the MediaCodec input surface, and its size, to
 * whoever listens for the recording broadcasts, and tells them when recording stops.
 */

public class ProjectionVideoSource extends VideoSource {

    /**
     * Of these actions, this class sends only NEW_RECORDING_SURFACE and STOP_RECORDING_SURFACE.
     */
    public static final String NEW_RECORDING_SURFACE = "com.lanravo.replay.recording.new_recording_surface";
    public static final String SUSPEND_RECORDING = "com.lanravo.replay.recording.suspend_recording";
    public static final String RESUME_RECORDING = "com.lanravo.replay.recording.resume_recording";
    public static final String STOP_RECORDING_SURFACE = "com.lanravo.replay.recording.stop_recording_service";

    /**
     * SURFACE_KEY carries the Surface itself; SURFACE_SIZE_KEY carries a Point whose x is the
     * width and y is the height.
     */
    public static final String SURFACE_KEY = "surface";
    public static final String SURFACE_SIZE_KEY = "surface_size";

    /**
     * The codec input surface; it is null before beforeMediaCodecStart and again after afterStop.
     */
    private Surface mSurface;
    /**
     * Must be set before setSurface runs, or the broadcast's size extra is null;
     * beforeMediaCodecStart sets it first.
     */
    private Point mVideoSize;
    private static Handler staticHandler;
    private static HandlerThread sHandlerThread;
    private static Surface sPersistentSurface;
    private Intent mSurfaceIntent;
    /**
     * Only the application context is kept, so an Activity passed to the constructor is not
     * retained by this source.
     */
    private WeakReference<Context> mApplication;

    private static String TAG = ProjectionVideoSource.class.getSimpleName();

    @SuppressLint("NewApi")
    public ProjectionVideoSource(Context application, int resultCode, Intent resultData) {
        mApplication = new WeakReference<>(application.getApplicationContext());
    }

    @Override
    public boolean isColorFormatValid(int selectedColorFormat) {
        // Every color format is reported invalid; frames reach the encoder through the surface,
        // not as byte buffers.
        return false;
    }

    @Override
    @TargetApi(21)
    public void resetMediaCodec(MediaCodec m) {}

    @Override
    @TargetApi(21)
    public void beforeMediaCodecStart(MediaCodec m) {
        // The size comes from the configured codec, e.g. an encoder set to 1280x720 yields
        // Point(1280, 720); createInputSurface must be called after configure and before start.
        final MediaFormat mediaFormat =  m.getOutputFormat();
        mVideoSize = new Point(mediaFormat.getInteger(MediaFormat.KEY_WIDTH), mediaFormat.getInteger(MediaFormat.KEY_HEIGHT));
        setSurface(m.createInputSurface());
    }

    public void setSurface(Surface surface) {
        mSurface = surface;
        // A null surface is stored but not announced.
        if (surface != null) {
            mSurfaceIntent = new Intent(NEW_RECORDING_SURFACE);
            mSurfaceIntent.putExtra(SURFACE_KEY, surface);
            mSurfaceIntent.putExtra(SURFACE_SIZE_KEY, mVideoSize);
            // This send is asynchronous, so receivers get the surface after this method returns.
            LocalBroadcastManager.getInstance(mApplication.get()).sendBroadcast(mSurfaceIntent);
        }
    }

    @Override
    public void initializeMediaFormat(MediaFormat mediaFormat) {

    }

    @Override
    public void startPreview() {

    }

    @Override
    public void stopPreview() {
    }

    @Override
    @SuppressLint("NewApi")
    public void afterStop() {
        // Guarded because afterStop can run without a surface ever having been created.
        if (mSurface != null) {
            mSurface.release();
        }
        mSurface = null;
    }

    @Override
    public void beforeStop() {
        // This replaces the stored new-surface intent; receivers get the same surface object they
        // were given at start, so they can match it.
        mSurfaceIntent = new Intent(STOP_RECORDING_SURFACE);
        mSurfaceIntent.putExtra(SURFACE_KEY, mSurface);
        // Delivered synchronously, so receivers have handled it before this call returns.
        LocalBroadcastManager.getInstance(mApplication.get()).sendBroadcastSync(mSurfaceIntent);
    }

    @Override
    public Map<String, Object> beforeTestMediaRecorderApi() {
        return null;
    }

    @Override
    public Map<String, Object> afterTestMediaRecorderApiStarted(Map<String, Object> map, MediaRecorder mediaRecorder) {
        return null;
    }

    @Override
    public Map<String, Object> afterTestMediaRecorderApiPrepared(Map<String, Object> map, MediaRecorder mediaRecorder) {
        return null;
    }

    @Override
    public void afterTestMediaRecorderApi(Map<String, Object> map) {

    }

    @Override
    public void afterStart() {

    }

    @Override
    @SuppressLint("NewApi")
    public void beforeEncodeWithMediaCodecMethod2() {
    }

    @Override
    public void afterEncodeWithMediaCodecMethod2(MediaCodec mMediaCodec) {
    }

    @Override
    public void beforeStart() {

    }

    @Override
    public void beforeEncodeWithMediaCodecMethod1() {

    }

    @Override
    public void afterEncodeWithMediaCodecMethod1(NV21Convertor convertor, MediaCodec mMediaCodec) {
    }

    @Override
    public void beforeTestMediaCodecApi() {

    }

    @Override
    public void beforeMediaRecorder() {

    }

    @Override
    public void afterMediaRecorder(MediaRecorder mediaRecorder) {

    }

    @Override
    public void initializeMediaRecorder(MediaRecorder mediaRecorder) {

    }
}

/*
 * Stand-in for the Unity engine's player activity (Unity is not served): a SurfaceView as content,
 * a SurfaceHolder.Callback on its holder, and, while a surface exists, one frame drawn into
 * holder.getSurface() every FRAME_MILLIS, as the engine's loop would. It records what it received.
 */
package com.unity3d.player;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayerActivity extends Activity {

    public static final long FRAME_MILLIS = 16;

    /** "created", "changed WxH" and "destroyed", in the order they arrived. */
    public final List<String> surfaceEvents = new ArrayList<>();
    /** The holder and surface of the last surface event, and the frames drawn so far. */
    public SurfaceHolder lastHolder;
    public Surface lastSurface;
    public int framesDrawn;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private SurfaceHolder mHolder;

    private final Runnable mFrame = new Runnable() {
        @Override
        public void run() {
            Surface surface = mHolder == null ? null : mHolder.getSurface();
            if (surface != null && surface.isValid()) {
                Canvas canvas = surface.lockCanvas(null);
                // Each frame is only a plain red or blue fill, alternating, rather than anything
                // the engine renders.
                canvas.drawColor(framesDrawn % 2 == 0 ? Color.RED : Color.BLUE);
                surface.unlockCanvasAndPost(canvas);
                framesDrawn++;
            }
            mHandler.postDelayed(this, FRAME_MILLIS);
        }
    };

    private final SurfaceHolder.Callback mCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            received("created", holder);
            mHolder = holder;
            mHandler.removeCallbacks(mFrame);
            mHandler.post(mFrame);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            received("changed " + width + "x" + height, holder);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            received("destroyed", holder);
            mHolder = null;
            mHandler.removeCallbacks(mFrame);
        }
    };

    private void received(String event, SurfaceHolder holder) {
        surfaceEvents.add(event);
        lastHolder = holder;
        lastSurface = holder.getSurface();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A bare SurfaceView is the content here, unlike Unity's activity, which creates a
        // UnityPlayer view and sets that as content.
        SurfaceView view = new SurfaceView(this);
        view.getHolder().addCallback(mCallback);
        setContentView(view);
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacks(mFrame);
        super.onDestroy();
    }
}

/*
 * Lets a Robolectric test drive a SurfaceView as a device window would. The shadow makes getHolder
 * return the view's real holder. find walks down from the content view to the SurfaceView. The
 * static surface methods call every callback the view has registered, each with that holder. A
 * test calls surfaceCreated, then surfaceChanged, then surfaceDestroyed, in the window's order.
 */
package com.qualato.caverun;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part for a SurfaceView under Robolectric: getHolder returns the view's own
 * mSurfaceHolder field, as a device does, and the window's surface events go to the view's own
 * callbacks, as the window would send them.
 */
@Implements(SurfaceView.class)
public class HostSurfaceView extends ShadowSurfaceView {

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return ReflectionHelpers.getField(realView, "mSurfaceHolder");
    }

    /**
     * Follows only the first child at each level, so the SurfaceView must lie on that chain;
     * reaching a view that is neither a SurfaceView nor a ViewGroup ends in a ClassCastException.
     */
    public static SurfaceView find(Activity activity) {
        View view = activity.findViewById(android.R.id.content);
        while (!(view instanceof SurfaceView)) {
            view = ((ViewGroup) view).getChildAt(0);
        }
        return (SurfaceView) view;
    }

    private static SurfaceHolder.Callback[] callbacks(SurfaceView view) {
        // Reads the callback list through the view's own method, so each event reaches exactly the
        // callbacks the app added.
        return ReflectionHelpers.callInstanceMethod(view, "getSurfaceCallbacks");
    }

    public static void surfaceCreated(SurfaceView view) {
        for (SurfaceHolder.Callback callback : callbacks(view)) callback.surfaceCreated(view.getHolder());
    }

    public static void surfaceChanged(SurfaceView view, int width, int height) {
        for (SurfaceHolder.Callback callback : callbacks(view)) {
            callback.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, width, height);
        }
    }

    public static void surfaceDestroyed(SurfaceView view) {
        for (SurfaceHolder.Callback callback : callbacks(view)) callback.surfaceDestroyed(view.getHolder());
    }
}

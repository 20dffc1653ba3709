/*
 * Stand-in for Grafika's GL helpers (not served): an EGL display, an OpenGL ES 2 context and its
 * window surfaces, through the real EGL14 calls. Only what UnityGameActivity calls.
 */
package com.android.grafika.gles;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

public class EglCore {

    /** Makes window surfaces that can feed a video encoder. */
    public static final int FLAG_RECORDABLE = 0x01;
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private final EGLDisplay mDisplay;
    private final EGLConfig mConfig;
    private final EGLContext mContext;

    public EglCore(EGLContext sharedContext, int flags) {
        mDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        if (mDisplay == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(mDisplay, version, 0, version, 1)) {
            throw new RuntimeException("EGL display unavailable");
        }
        int[] attributes = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                (flags & FLAG_RECORDABLE) != 0 ? EGL_RECORDABLE_ANDROID : EGL14.EGL_NONE, 1,
                EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        if (!EGL14.eglChooseConfig(mDisplay, attributes, 0, configs, 0, 1, count, 0) || configs[0] == null) {
            throw new RuntimeException("no EGL config for RGBA8888 / ES2");
        }
        mConfig = configs[0];
        mContext = EGL14.eglCreateContext(mDisplay, mConfig,
                sharedContext == null ? EGL14.EGL_NO_CONTEXT : sharedContext,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        if (mContext == null || mContext == EGL14.EGL_NO_CONTEXT) {
            throw new RuntimeException("EGL context not created");
        }
    }

    /** surface is a Surface or SurfaceTexture. */
    public EGLSurface createWindowSurface(Object surface) {
        // Any object goes straight to EGL14 here; Grafika's EglCore first throws unless surface is
        // a Surface or SurfaceTexture.
        EGLSurface eglSurface = EGL14.eglCreateWindowSurface(mDisplay, mConfig, surface, new int[]{EGL14.EGL_NONE}, 0);
        if (eglSurface == null || eglSurface == EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException("EGL window surface not created");
        }
        return eglSurface;
    }

    public void makeCurrent(EGLSurface surface) {
        if (!EGL14.eglMakeCurrent(mDisplay, surface, surface, mContext)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    public boolean swapBuffers(EGLSurface surface) {
        return EGL14.eglSwapBuffers(mDisplay, surface);
    }

    /** nanoseconds: the presentation time of the next frame swapped to surface. */
    public void setPresentationTime(EGLSurface surface, long nanoseconds) {
        EGLExt.eglPresentationTimeANDROID(mDisplay, surface, nanoseconds);
    }

    public void releaseSurface(EGLSurface surface) {
        EGL14.eglDestroySurface(mDisplay, surface);
    }

    /** Ends the context on this thread and terminates the display; the core is not used again. */
    public void release() {
        // These calls run on every release. Grafika's EglCore runs them only while its display is
        // set and then resets it to EGL_NO_DISPLAY, so a second release does nothing there.
        EGL14.eglMakeCurrent(mDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroyContext(mDisplay, mContext);
        EGL14.eglReleaseThread();
        EGL14.eglTerminate(mDisplay);
    }
}

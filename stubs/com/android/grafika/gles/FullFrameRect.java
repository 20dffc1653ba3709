/*
 * Stand-in for Grafika's GL helpers (not served): draws a texture over the whole viewport with a
 * Texture2dProgram. Only what UnityGameActivity calls.
 */
package com.android.grafika.gles;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class FullFrameRect {

    private static final FloatBuffer RECTANGLE = floats(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f);
    private static final FloatBuffer TEXTURE = floats(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f);

    private Texture2dProgram mProgram;

    public FullFrameRect(Texture2dProgram program) {
        mProgram = program;
    }

    private static FloatBuffer floats(float... values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    public int createTextureObject() {
        return mProgram.createTextureObject();
    }

    public void drawFrame(int textureId, float[] texMatrix) {
        mProgram.draw(RECTANGLE, TEXTURE, 4, textureId, texMatrix);
    }

    /** doEglCleanup: the EGL context is still current, so the program is deleted too. */
    public void release(boolean doEglCleanup) {
        if (mProgram != null && doEglCleanup) {
            mProgram.release();
        }
        mProgram = null;
    }
}

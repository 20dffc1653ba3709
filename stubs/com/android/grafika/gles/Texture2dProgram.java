/*
 * Stand-in for Grafika's GL helpers (not served): a GLES20 program that draws a texture, through
 * the real GLES20 calls. Only the external-OES texture type UnityGameActivity uses.
 */
package com.android.grafika.gles;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

public class Texture2dProgram {

    public enum ProgramType { TEXTURE_EXT }

    /**
     * This shader has no MVP matrix, so positions pass straight to gl_Position; Grafika's shader
     * multiplies them by uMVPMatrix, though FullFrameRect passes it the identity, so the result
     * matches.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uTexMatrix;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec4 aTextureCoord;\n"
            + "varying vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "    gl_Position = aPosition;\n"
            + "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n"
            + "}\n";

    private static final String FRAGMENT_SHADER_EXT =
            "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 vTextureCoord;\n"
            + "uniform samplerExternalOES sTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
            + "}\n";

    private int mProgram;
    private final int mTexMatrixLocation, mPositionLocation, mTextureCoordLocation;

    /**
     * programType is ignored, and every program samples an external-OES texture. Grafika's
     * Texture2dProgram picks its texture target and fragment shader from the type, which there
     * also offers TEXTURE_2D and other variants.
     */
    public Texture2dProgram(ProgramType programType) {
        mProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(mProgram, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(mProgram, compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER_EXT));
        GLES20.glLinkProgram(mProgram);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(mProgram, GLES20.GL_LINK_STATUS, linked, 0);
        if (mProgram == 0 || linked[0] != GLES20.GL_TRUE) {
            throw new RuntimeException("program not linked: " + GLES20.glGetProgramInfoLog(mProgram));
        }
        mTexMatrixLocation = GLES20.glGetUniformLocation(mProgram, "uTexMatrix");
        mPositionLocation = GLES20.glGetAttribLocation(mProgram, "aPosition");
        mTextureCoordLocation = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (shader == 0 || compiled[0] == 0) {
            throw new RuntimeException("shader not compiled: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    /** A new external-OES texture, for a SurfaceTexture to write into. */
    public int createTextureObject() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return textures[0];
    }

    /** Draws the texture over a triangle strip of vertexCount vertices, into the viewport. */
    public void draw(FloatBuffer vertices, FloatBuffer textureCoords, int vertexCount, int textureId, float[] texMatrix) {
        GLES20.glUseProgram(mProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glUniformMatrix4fv(mTexMatrixLocation, 1, false, texMatrix, 0);
        GLES20.glEnableVertexAttribArray(mPositionLocation);
        GLES20.glVertexAttribPointer(mPositionLocation, 2, GLES20.GL_FLOAT, false, 0, vertices);
        GLES20.glEnableVertexAttribArray(mTextureCoordLocation);
        GLES20.glVertexAttribPointer(mTextureCoordLocation, 2, GLES20.GL_FLOAT, false, 0, textureCoords);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);
        GLES20.glDisableVertexAttribArray(mPositionLocation);
        GLES20.glDisableVertexAttribArray(mTextureCoordLocation);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        GLES20.glUseProgram(0);
    }

    public void release() {
        GLES20.glDeleteProgram(mProgram);
        mProgram = -1;
    }
}

/*
 * Abstract hooks through which a video source takes part in both of an encoder's paths. On the
 * MediaCodec path, the source can reject the chosen colour format, fill the MediaFormat and act on
 * the codec before start and around two encode methods. On the MediaRecorder path, it configures
 * the recorder and follows its start and stop. For the recorder API test,
 * beforeTestMediaRecorderApi returns a Map, and the later test hooks take a Map; all but the last
 * also return one.
 */
package net.ixvaza.streaming.video.source;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import java.util.Map;

import net.ixvaza.streaming.hw.NV21Convertor;

/**
 * Where an encoder's video comes from. The encoder calls these hooks around its MediaCodec and
 * MediaRecorder set-up, start and stop.
 */
public abstract class VideoSource {
    /**
     * Returning false lets the source refuse the colour format the encoder selected.
     */
    public abstract boolean isColorFormatValid(int selectedColorFormat);
    public abstract void resetMediaCodec(MediaCodec m);
    public abstract void beforeMediaCodecStart(MediaCodec m);
    public abstract void initializeMediaFormat(MediaFormat mediaFormat);
    public abstract void startPreview();
    public abstract void stopPreview();
    public abstract void beforeStart();
    public abstract void afterStart();
    public abstract void beforeStop();
    public abstract void afterStop();
    public abstract void beforeTestMediaCodecApi();
    public abstract Map<String, Object> beforeTestMediaRecorderApi();
    public abstract Map<String, Object> afterTestMediaRecorderApiStarted(Map<String, Object> map, MediaRecorder mediaRecorder);
    public abstract Map<String, Object> afterTestMediaRecorderApiPrepared(Map<String, Object> map, MediaRecorder mediaRecorder);
    public abstract void afterTestMediaRecorderApi(Map<String, Object> map);
    public abstract void beforeEncodeWithMediaCodecMethod1();
    /**
     * The method-1 hooks receive the NV21Convertor along with the codec; the method-2 hooks
     * receive only the codec.
     */
    public abstract void afterEncodeWithMediaCodecMethod1(NV21Convertor convertor, MediaCodec mMediaCodec);
    public abstract void beforeEncodeWithMediaCodecMethod2();
    public abstract void afterEncodeWithMediaCodecMethod2(MediaCodec mMediaCodec);
    public abstract void beforeMediaRecorder();
    public abstract void initializeMediaRecorder(MediaRecorder mediaRecorder);
    public abstract void afterMediaRecorder(MediaRecorder mediaRecorder);
}

/*
 * Binds Java to native methods in the ffmpegndk library, all of them static, so callers use the
 * class without creating instances. When the class loads, the FFmpeg shared libraries are loaded
 * before the wrapper. initOnce makes sure the native init runs a single time across threads. Every
 * other method is a direct native call with no Java logic.
 */
package eu.ixvetix.streamer;

import android.app.Activity;
import android.util.Log;

import java.nio.ByteBuffer;

public class FfmpegNdk {
    private static final String TAG = "FFMPEG_NDK_JAVA";
    /**
     * This is guarded by the class lock in initOnce.
     */
    private static boolean wasInitialized = false;

    /**
     * The flag is set only after init returns, so if init throws, a later call tries again.
     */
    public static synchronized void initOnce() {
        if (!wasInitialized) {
            init();
            wasInitialized = true;
        }
    }
    public static native void setVideoProbeData(ByteBuffer data, int offset, int size, int bitrate, int width,
                                                int height);
    public static native void setAudioProbeData(ByteBuffer data, int offset, int size, int bitrate);
    public static native boolean writeHeaders(int audioBitrate, int videoBitrate, int width, int height);
    public static native void changeDropLimit(int newDropLimit);
    public static native int incTimeout(int millis);
    public static native void enqueuePacket(ByteBuffer data, int length, int mediaType, int flags, long ts);
    public static native void enqueueTestPacket(ByteBuffer data, int length, int mediaType, int flags);
    public static native int getTestFrame(byte[] frame, int frameNumber);
    public static native int getTestU(int index);
    public static native int getTestV(int index);
    public static native boolean haveDataPackets();

    public static native void flushPacketQueue();
    public static native int deque();
    public static native void releaseData();
    public static native int testVideo(int frameCount);
    public static native int readFrameCounter();
    public static native int cleanupAfterTest(int stage);
    public static native int startStreaming(String receiver, Activity activity);
    public static native void init();
    // load the FFmpeg libraries before the JNI wrapper that depends on them
    static {
        Log.d(TAG, "loading ffmpegndk library");
        try {
            // Each name is loaded as lib<name>.so. If any load fails, the ones after it in this
            // block are skipped.
            System.loadLibrary("avutil-52");
            System.loadLibrary("swresample-0");
            System.loadLibrary("avcodec-55");
            System.loadLibrary("avformat-55");
            System.loadLibrary("ffmpegndk");
        } catch (Exception | UnsatisfiedLinkError e) {
            e.printStackTrace();
            Log.d(TAG, String.format("failed loading ffmpegndk: %s", e));
        }
    }
}

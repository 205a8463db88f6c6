/*
 * Holds the H.264 encoder and the state shared by FrameFeeder, which fills input buffers, and
 * VideoWorker, which drains output. open must run first, because it builds the format that
 * reconfigure later reuses. While paused is true, the feeder calls reconfigure, which applies
 * bitrate, restarts the codec and wakes the worker waiting on paused.
 */
package eu.ixvetix.streamer.codec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import eu.ixvetix.streamer.RtmpStreamer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public final class VideoCodec {
	private MediaFormat format;
	public MediaCodec codec;
	public int bitrate;
	public int retries = 0;
	int width;
	int height;
	private int frameRate;
	int initialBitrate;
	private int iFrameInterval;
	public AtomicBoolean paused;
	public ByteBuffer[] inputBuffers;
	ByteBuffer[] outputBuffers;
	public Thread workerThread;
	public volatile boolean running;

	/**
	 * Working values FrameFeeder uses while filling one input buffer.
	 */
	public int bufferIndex;
	public int chunkSize;
	public int bufferPosition;
	public int bufferRemaining;
	public int bytesLeft;

	public VideoCodec(int width, int height, int frameRate, int initialBitrate, int iFrameInterval) {
		// Status 90 means FrameFeeder rotates the frames, so the encoder gets the swapped size:
		// 640x480 becomes 480x640.
		if (RtmpStreamer.getInstance().getEncoderStatus() == 90) {
			this.width = height;
			this.height = width;
		} else {
			this.width = width;
			this.height = height;
		}
		this.frameRate = frameRate;
		this.initialBitrate = initialBitrate;
		this.iFrameInterval = iFrameInterval;
		this.paused = new AtomicBoolean(false);
	}

	public void reconfigure() {
		format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);

		// The codec must be stopped before configure. The buffer arrays from before the restart
		// are replaced below.
		codec.flush();
		codec.stop();

		codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		codec.start();
		inputBuffers = codec.getInputBuffers();
		outputBuffers = codec.getOutputBuffers();

		// notify needs the monitor held. Waking the worker here lets VideoWorker go back to
		// draining.
		synchronized (this.paused) {
			this.paused.set(false);
			this.paused.notify();
		}

		return;
	}

	public void stopRunning() {
		running = false;
		// Wakes a VideoWorker waiting on paused so it sees that running is false and exits.
		synchronized (this.paused) {
			this.paused.notify();
		}

	}

	public void open() {
		try {
			codec = MediaCodec.createEncoderByType("video/avc");
			format = MediaFormat.createVideoFormat("video/avc", this.width, this.height);
			format.setInteger(MediaFormat.KEY_BIT_RATE, initialBitrate);
			format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
			format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
			format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);
			codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			codec.start();
			inputBuffers = codec.getInputBuffers();
			outputBuffers = codec.getOutputBuffers();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return;
	}
}

/*
 * Runs a short trial encode of raw frames with a fixed H.264 setup: 1 Mbit/s, 25 fps, semi-planar
 * input and one key frame per second. encodeTestFrames feeds each frame through feedFrame and then
 * drainOutput, which passes one encoded buffer to FfmpegNdk as a test packet. The codec is stopped
 * and released at the end, so an instance serves a single call.
 */
package eu.ixvetix.streamer.codec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import eu.ixvetix.streamer.FfmpegNdk;
import eu.ixvetix.streamer.MCSTester;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Random;

public final class VideoEncoder {
	private MediaCodec codec;
	private int width;
	private int height;
	private ByteBuffer[] inputBuffers;
	private ByteBuffer[] outputBuffers;

	public VideoEncoder(int w, int h) {
		try {
			codec = MediaCodec.createEncoderByType("video/avc");
			this.width = w;
			this.height = h;
			MediaFormat format = MediaFormat.createVideoFormat("video/avc", this.width, this.height);
			format.setInteger(MediaFormat.KEY_BIT_RATE, 1000000);
			format.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
			format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
			format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
			codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			codec.start();
			inputBuffers = codec.getInputBuffers();
			outputBuffers = codec.getOutputBuffers();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Spins without sleeping until exactly one data buffer has been passed on. The loop ends when
	 * done turns true.
	 */
	private void drainOutput() {
		MediaCodec.BufferInfo outbuf = new MediaCodec.BufferInfo();
		final int TIMEOUT_USEC = 0;
		int index;
		boolean done = false;
		while (!done) {
			index = codec.dequeueOutputBuffer(outbuf, TIMEOUT_USEC);
			// Format changes need no action here, and any other negative result is polled again.
			if (index != MediaCodec.INFO_TRY_AGAIN_LATER) {
				if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
					outputBuffers = codec.getOutputBuffers();
				} else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				} else if (index >= 0) {
					done = true;

					((Buffer) outputBuffers[index]).position(outbuf.offset);
					((Buffer) outputBuffers[index]).limit(outbuf.offset + outbuf.size);

					FfmpegNdk.enqueueTestPacket(outputBuffers[index], outputBuffers[index].remaining(), 0, outbuf.flags);

					codec.releaseOutputBuffer(index, false);
				}
			}

		}
	}

	/**
	 * Converts the frame for the codec, waits for an input buffer using 1 ms polls with 10 ms
	 * sleeps, and queues the whole frame at offset 0. The data must fit in one buffer.
	 */
	private void feedFrame(byte[] data, long timestamp) {
		int index;
		data = MCSTester.convertImageIfNeeded(data, this.width, this.height);

		while ((index = codec.dequeueInputBuffer(1000)) < 0) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		((Buffer) inputBuffers[index]).clear();
		inputBuffers[index].put(data);
		codec.queueInputBuffer(index, 0, data.length, timestamp, 0);

	}

	public void encodeTestFrames(List<byte[]> data) {
		boolean keyFrame = true;
		// One YUV 4:2:0 frame is width*height*3/2 bytes, so 320x240 gives 115200. Only the first
		// 4096 bytes are random; the rest are zero.
		byte[] testFrame = new byte[this.width * this.height * 3 / 2];

		Random r = new Random();

		for (int i = 0; i < testFrame.length; i++) {
			if (i < 4096) {
				testFrame[i] = (byte) r.nextInt();
			} else {
				testFrame[i] = (byte) 0;
			}
		}
		data.add(testFrame);

		int frameIndex = 0;
		for (byte[] dat : data) {
			dat = MCSTester.convertImageIfNeeded(dat, this.width, this.height);
			// Timestamps are in microseconds, 4000 apart: 0, 4000, 8000.
			feedFrame(dat, frameIndex * 4000);
			frameIndex++;
			// the first frame drains one extra output buffer
			if (keyFrame) {

				keyFrame = false;
				drainOutput();

			}

			drainOutput();
		}
		codec.stop();
		codec.release();
		// Removes the appended synthetic frame so the caller's list ends with the frames it
		// started with.
		data.remove(data.size() - 1);

	}

}

/*
 * Wraps a MediaCodec AAC encoder for mono 16-bit PCM and, optionally, a MediaMuxer that records to
 * an MPEG-4 file. The constructor configures and starts the codec. Callers feed PCM through
 * writeSamples, while AudioWorker drains the encoded output using the shared codec, outputBuffers,
 * muxer and trackIndex. The running flag, set by callers, gates writing and draining.
 */
package eu.ixvetix.streamer.codec;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

public final class AudioEncoder {
	public MediaCodec codec;
	ByteBuffer[] outputBuffers;
	public boolean muxerEnabled;
	public MediaMuxer muxer = null;
	private int bitRate;
	private int sampleRate;
	public Thread workerThread;
	public volatile boolean running;
	private ByteBuffer[] inputBuffers;

	/**
	 * Muxer track index, assigned by AudioWorker once the codec's output format is known.
	 */
	int trackIndex;
	private int inputIndex;
	private int chunkSize;
	private int bufferOffset;
	private int bufferRemaining;
	private int retryCount;
	private int bytesWritten;

	public AudioEncoder(int rate, int bitrate, boolean enableMuxer, String path) {
		this.sampleRate = rate;
		this.muxerEnabled = enableMuxer;
		this.bitRate = bitrate;
		try {

			codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);

			MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, 1);
			format.setInteger(MediaFormat.KEY_BIT_RATE, this.bitRate);
			codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			codec.start();
			inputBuffers = codec.getInputBuffers();
			outputBuffers = codec.getOutputBuffers();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (enableMuxer) {
			try {

				muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
			} catch (IOException e) {
				e.printStackTrace();
				// no file to record the audio into: AudioWorker must not use the null muxer
				muxerEnabled = false;
			}
		}
	}

	/**
	 * Returns how many 16-bit samples one input buffer holds, so 8192 bytes gives 4096. The buffer
	 * is then handed back with zero bytes, so nothing is encoded.
	 */
	public int primeInput() {
		while ((inputIndex = codec.dequeueInputBuffer(1000)) < 0) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		((Buffer) inputBuffers[inputIndex]).clear();
		int neededCount = inputBuffers[inputIndex].remaining() / 2; // 16 bit samples
		codec.queueInputBuffer(inputIndex, 0, 0, 0, 0);
		return neededCount;
	}

	public void writeSamples(ShortBuffer shortBuffer, int sampleCount, long timestamp) throws InterruptedException {

		retryCount = 0;
		// wait a few times for the encoder to start running
		do {
			if (running) {
				bytesWritten = 0;
				for (int bytesLeft = sampleCount * 2; running && bytesLeft > 0; bytesLeft -= chunkSize) {
					while ((inputIndex = codec.dequeueInputBuffer(1000)) < 0) {
						if (!running) {
							return;
						}
						Thread.sleep(100);
					}
					((Buffer) inputBuffers[inputIndex]).clear();
					bufferOffset = inputBuffers[inputIndex].position();
					bufferRemaining = inputBuffers[inputIndex].remaining();

					// Each chunk fills one input buffer, and every chunk carries the same
					// timestamp. For example, 3000 samples (6000 bytes) with 4096-byte buffers go
					// as 4096 bytes, then 1904.
					chunkSize = Math.min(bufferRemaining, bytesLeft);
					((Buffer) shortBuffer).position(bytesWritten / 2);
					((Buffer) shortBuffer).limit((bytesWritten + chunkSize) / 2);
					// The position and limit above count shorts, so byte counts are halved: the
					// second chunk reads samples 2048 to 3000.
					inputBuffers[inputIndex].asShortBuffer().put(shortBuffer);
					codec.queueInputBuffer(inputIndex, bufferOffset, chunkSize, timestamp, 0);

					bytesWritten += chunkSize;
				}

				return;

			}
			Thread.sleep(100);
			retryCount++;
		} while (retryCount <= 5);

	}
}

/*
 * Drains encoded AAC from the shared AudioEncoder on its own thread until running turns false. The
 * first encoded packet goes to FfmpegNdk as probe data and is reported to RtmpStreamer rather than
 * sent. Later packets go to FfmpegNdk's send queue while streaming and, when recording is on, to
 * the muxer as well. A codec or buffer exception ends the thread.
 */
package eu.ixvetix.streamer.codec;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import eu.ixvetix.streamer.FfmpegNdk;
import eu.ixvetix.streamer.RtmpStreamer;

import java.nio.Buffer;
import java.nio.BufferUnderflowException;

public final class AudioWorker implements Runnable {
	private boolean probed;

	private AudioEncoder encoder;

	public AudioWorker(AudioEncoder encoder) {
		this.encoder = encoder;
		this.probed = false;
	}

	@Override
	public void run() {

		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

		try {
			Log.d("AudioEncoder", "AudioWorker: started");

			while (encoder.running) {

				// A zero timeout never blocks. Only an empty poll leaves outputDrained false and
				// leads to the 10 ms sleep; any other result is polled again at once.
				int index = encoder.codec.dequeueOutputBuffer(info, 0);
				boolean outputDrained = false;
				if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
				} else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
					encoder.outputBuffers = encoder.codec.getOutputBuffers();
					outputDrained = true;
				} else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
					outputDrained = true;

					Log.d("AudioEncoder", "output format changed for audio");
					// The muxer can start only after its track is added, and adding the track
					// needs the codec's output format.
					if (encoder.muxerEnabled) {

						MediaFormat newFormat = encoder.codec.getOutputFormat();
						encoder.trackIndex = encoder.muxer.addTrack(newFormat);
						encoder.muxer.start();
					}
				} else if (index < 0) {
					Log.d("AudioEncoder", String.format("unexpected result for audio: %d", index));
					outputDrained = true;
				} else {

					outputDrained = true;
					((Buffer) encoder.outputBuffers[index]).position(info.offset);
					((Buffer) encoder.outputBuffers[index]).limit(info.offset + info.size);

					if (!probed) {

						probed = true;

						// This packet only feeds probing. It is released without being sent or
						// recorded.
						FfmpegNdk.setAudioProbeData(encoder.outputBuffers[index], info.offset, info.size, 128000);
						RtmpStreamer.getInstance().onAudioFirstPacket();
					} else if (RtmpStreamer.getInstance().isStreaming()) {
						// Stream index 1 marks audio (VideoWorker uses 0), and the timestamp goes
						// from microseconds to milliseconds, so 1500000 becomes 1500.
						FfmpegNdk.enqueuePacket(encoder.outputBuffers[index], encoder.outputBuffers[index].remaining(), 1, 0,
								info.presentationTimeUs / 1000L);
						// The window is set again to offset..offset+size so the muxer receives the
						// same bytes that were queued.
						if (encoder.muxerEnabled) {

							((Buffer) encoder.outputBuffers[index]).position(info.offset);
							((Buffer) encoder.outputBuffers[index]).limit(info.offset + info.size);
							encoder.muxer.writeSampleData(encoder.trackIndex, encoder.outputBuffers[index], info);
						}
					}

					// Every data buffer is released, whether it was probed, sent or skipped, so
					// the codec can reuse it.
					encoder.codec.releaseOutputBuffer(index, false);
				}
				if (!outputDrained) {

					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {

						Log.d("AudioEncoder", String.format("mediaCodecWorker interrupted: %s", e));
						break;
					}
				}

			}

		} catch (final IllegalStateException e) {
			Log.d("AudioEncoder", String.format("failure during buffer reading: %s", e));
			e.printStackTrace();
		} catch (final BufferUnderflowException e) {
			Log.d("AudioEncoder", String.format("buffer underflow while reading: %s", e));
			e.printStackTrace();
		} finally {

			Log.d("AudioEncoder", "AudioWorker: stopped");
		}

		Log.i("AudioEncoder", "AudioWorker has finished");
	}
}

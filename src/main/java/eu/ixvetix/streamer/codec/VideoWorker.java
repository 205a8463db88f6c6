/*
 * Drains encoded H.264 from the shared VideoCodec on a thread named VideoWorker until running
 * turns false. While paused is set, it waits on that flag and stays off the codec until
 * reconfigure clears it. The first encoded buffer goes to FfmpegNdk as probe data, with the
 * starting bitrate and the encoder's size, and is reported to RtmpStreamer. Later buffers are
 * queued for sending while streaming.
 */
package eu.ixvetix.streamer.codec;

import android.media.MediaCodec;

import eu.ixvetix.streamer.FfmpegNdk;
import eu.ixvetix.streamer.RtmpStreamer;

import java.nio.Buffer;
import java.nio.BufferUnderflowException;

public final class VideoWorker implements Runnable {
	private boolean probed;

	private VideoCodec videoCodec;

	public VideoWorker(VideoCodec videoCodec) {
		this.videoCodec = videoCodec;
		this.probed = false;
	}

	@Override
	public void run() {
		Thread.currentThread().setName("VideoWorker");

		try {

			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

			while (videoCodec.running) {
				if (videoCodec.paused.get()) {
					// Waits while paused. reconfigure() clears the flag and notifies; stopRunning() ends the wait.
					// The flag is checked under the lock, so a notify cannot fall between check and wait.
					synchronized (videoCodec.paused) {
						while (videoCodec.running && videoCodec.paused.get()) {
							try {
								videoCodec.paused.wait();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}

				// Zero timeout: only an empty poll leads to the 10 ms sleep, and any other result
				// is polled again at once.
				int index = videoCodec.codec.dequeueOutputBuffer(info, 0);
				boolean outputDrained = false;
				if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {

				} else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {

					videoCodec.outputBuffers = videoCodec.codec.getOutputBuffers();
					outputDrained = true;
				} else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {

					outputDrained = true;
				} else if (index >= 0) {

					((Buffer) videoCodec.outputBuffers[index]).position(info.offset);
					((Buffer) videoCodec.outputBuffers[index]).limit(info.offset + info.size);

					if (!probed) {
						probed = true;

						// These width and height values are the encoder's, already swapped when
						// the status is 90.
						FfmpegNdk.setVideoProbeData(videoCodec.outputBuffers[index], info.offset, info.size,
								videoCodec.initialBitrate, videoCodec.width, videoCodec.height);
						RtmpStreamer.getInstance().onVideoFirstPacket();
					} else{
						if (RtmpStreamer.getInstance().isStreaming()) {
							// Stream index 0 marks video, flags pass on the codec's buffer flags
							// such as key frame, and microseconds become milliseconds.
							FfmpegNdk.enqueuePacket(videoCodec.outputBuffers[index], videoCodec.outputBuffers[index].remaining(), 0,
									info.flags, info.presentationTimeUs / 1000);
						}
					}
					// Released in every case, including when not streaming, so the codec keeps
					// getting its output buffers back.
					videoCodec.codec.releaseOutputBuffer(index, false);
					outputDrained = true;
				} else {

					outputDrained = true;
				}

				if (!outputDrained) {

					try {
						Thread.sleep(10);
					} catch (final InterruptedException e) {
						break;
					}
				}
			}

		} catch (final IllegalStateException e) {

		} catch (final BufferUnderflowException e) {

		}
	}
}

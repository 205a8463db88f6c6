/*
 * Takes raw frames from the streamer's frame queue on its own thread, reshapes each one and copies
 * it into the input of the shared video encoder. A frame may be rotated, then has its chroma bytes
 * reordered according to conversionMode, may be padded through FrameBuffer, and is then queued to
 * the MediaCodec held by streamer.videoEncoder. Producers must notify frameQueue after adding a
 * frame, because awaitFrame sleeps on that monitor. The loop stops once videoRunning turns false.
 */
package eu.ixvetix.streamer;

import eu.ixvetix.streamer.codec.VideoCodec;
import eu.ixvetix.streamer.frame.Frame;

import java.nio.Buffer;

public final class FrameFeeder implements Runnable {
	private RtmpStreamer streamer;

	public FrameFeeder(RtmpStreamer streamer) {
		this.streamer = streamer;
	}

	/**
	 * Blocks on the frameQueue monitor while the queue is empty. It returns false only when video
	 * has stopped and nothing is queued, so the caller quits instead of polling a null frame. An
	 * interrupt is logged and the wait resumes.
	 */
	private boolean awaitFrame() {
		synchronized (streamer.frameQueue) {
			while (streamer.frameQueue.isEmpty()) {
				if (!streamer.videoRunning) {
					return false;
				}
				try {
					streamer.frameQueue.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		return true;
	}

	@Override
	public void run() {
		frameLoop:
		while (streamer.videoRunning && awaitFrame()) {
			Frame frame = streamer.frameQueue.poll();
			if (frame.data == null) {

				continue;
			}
			// Status 90 also makes VideoCodec swap width and height, so the rotated buffer matches
			// the encoder's size.
			boolean needRotation = streamer.getEncoderStatus() == 90;
			if (needRotation) {
				// rotate the frame by 90 degrees
				byte[] input = frame.data;
				byte[] rotated = new byte[streamer.width * streamer.height * 3 / 2];
				int idx = 0;
				// Luma: each source column becomes an output row, read from bottom to top. For a
				// 4x2 image, column 0 gives bytes 4 then 0.
				for (int w = 0; w < streamer.width; w++) {
					for (int h = streamer.height - 1; h >= 0; h--) {
						rotated[idx++] = input[w + h * streamer.width];
					}
				}
				// Chroma pairs are written from the end of the buffer backwards, two bytes per
				// step, walking the source columns from right to left in pairs.
				idx = (streamer.width * streamer.height * 3 / 2) - 1;
				for (int w = streamer.width - 1; w > 0; w = w - 2) {
					for (int h = 0; h < (streamer.height / 2); h++) {
						rotated[idx--] = input[streamer.width * streamer.height + streamer.width * h + w];
						rotated[idx--] = input[streamer.width * streamer.height + streamer.width * h + w - 1];
					}
				}
				frame.data = rotated;
			}
			switch (streamer.conversionMode) {
			case 1: {
				// swap the two bytes of each interleaved chroma pair
				byte[] input = frame.data;
				// For a width*height*3/2 buffer the offset is width*height, where luma ends, and
				// chromaLen is a quarter of that. A 4x2 frame has 12 bytes, offset 8 and two
				// pairs.
				int chromaOffset = (input.length / 6) * 4;
				int chromaLen = input.length / 6;
				for (int i = 0; i < chromaLen; i++) {
					byte temp = input[chromaOffset + 2 * i];
					input[chromaOffset + 2 * i] = input[chromaOffset + 2 * i + 1];
					input[chromaOffset + 2 * i + 1] = temp;
				}
			}
				break;
			case 2: {
				// interleave the planar chroma, first plane first
				byte[] input = frame.data;
				int chromaOffset = (input.length / 6) * 4;
				int chromaLen = input.length / 6;
				// The two planes of chromaLen bytes start at chromaOffset and at
				// chromaOffset+chromaLen. The interleaved result overwrites that same region.
				byte[] output = new byte[chromaLen * 2];
				for (int i = 0; i < chromaLen; i++) {
					output[2 * i] = input[chromaOffset + i];
					output[2 * i + 1] = input[chromaOffset + chromaLen + i];
				}
				System.arraycopy(output, 0, input, chromaOffset, chromaLen * 2);
			}
				break;
			case 3: {
				// interleave the planar chroma, second plane first
				byte[] input = frame.data;
				int chromaOffset = (input.length / 6) * 4;
				int chromaLen = input.length / 6;
				byte[] output = new byte[chromaLen * 2];
				for (int i = 0; i < chromaLen; i++) {
					output[2 * i + 1] = input[chromaOffset + i];
					output[2 * i] = input[chromaOffset + chromaLen + i];
				}
				System.arraycopy(output, 0, input, chromaOffset, chromaLen * 2);
			}
				break;
			default:
				break;
			}
			if (streamer.linePadding) {
				frame.data = FrameBuffer.addLinePadding(frame.data, streamer.width, streamer.height, streamer.linePaddingSize);
			}
			if (streamer.planePadding) {
				frame.data = FrameBuffer.addPlanePadding(frame.data);
			}

			try {

				VideoCodec enc = streamer.videoEncoder;
				byte[] dat = frame.data;
				long timestamp = frame.timestamp;
				// A pending bitrate change is applied by restarting the codec before this frame is
				// fed.
				if (enc.paused.get()) {

					enc.reconfigure();
				}

				// Waits up to about 600 ms for the encoder to run. After the sixth 100 ms sleep
				// the frame is dropped.
				enc.retries = 0;
				while (!enc.running) {
					Thread.sleep(100);
					enc.retries++;
					if (enc.retries > 5) {

						continue frameLoop;
					}
				}

				enc.bytesLeft = dat.length;
				while (enc.running && enc.bytesLeft > 0) {

					// Polls with a 1 ms timeout and sleeps 100 ms between tries. If the encoder
					// stops in the meantime, the frame is dropped.
					while ((enc.bufferIndex = enc.codec.dequeueInputBuffer(1000)) < 0) {
						if (!enc.running) {

							continue frameLoop;
						}
						Thread.sleep(100);
					}

					((Buffer) enc.inputBuffers[enc.bufferIndex]).clear();
					enc.bufferPosition = enc.inputBuffers[enc.bufferIndex].position();
					enc.bufferRemaining = enc.inputBuffers[enc.bufferIndex].remaining();
					enc.chunkSize = Math.min(enc.bufferRemaining, enc.bytesLeft);
					// The whole frame must fit in one input buffer. A smaller buffer is handed
					// back empty and another one is requested.
					if (enc.chunkSize < enc.bytesLeft) {

						enc.codec.queueInputBuffer(enc.bufferIndex, enc.bufferPosition, 0, 0, 0);
						Thread.sleep(10);
						continue;
					}

					// One put copies the full frame, so bytesLeft reaches zero and the loop ends
					// after this buffer.
					enc.inputBuffers[enc.bufferIndex].put(dat, 0, dat.length);
					enc.codec.queueInputBuffer(enc.bufferIndex, enc.bufferPosition, enc.chunkSize, timestamp, 0);
					enc.bytesLeft -= enc.chunkSize;
				}
			} catch (final InterruptedException e) {
				e.printStackTrace();
			}

		}
	}
}

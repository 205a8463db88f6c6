/*
 * Runs the sending side of a stream. After FfmpegNdk writes the stream headers from the streamer's
 * bitrates and size, it keeps dequeuing and sending packets while streaming is on, then flushes
 * whatever is still queued. If the headers cannot be written, it stops the streamer instead.
 */
package eu.ixvetix.streamer;

import android.util.Log;

final class SenderThread implements Runnable {

	private RtmpStreamer streamer;

	SenderThread(RtmpStreamer streamer) {
		this.streamer = streamer;
	}

	public void run() {
		Log.e("RtmpStreamer", "Sender Thread has started");
		if (FfmpegNdk.writeHeaders(streamer.audioBitrate, streamer.bitrate, streamer.width, streamer.height)) {
			Log.e("RtmpStreamer", "headers are written");
			// Counts failed sends in a row. Any success resets the count, and ten failures in a
			// row report a timeout and end the loop.
			int dequeueAccum = 0;
			while (streamer.streaming) {
				int sent;
				boolean haveData = FfmpegNdk.haveDataPackets();
				if (haveData) {
					sent = FfmpegNdk.deque();
					if (sent < 0) {
						dequeueAccum++;
					} else {
						dequeueAccum = 0;
					}
				} else {
					try {
						Thread.sleep(10L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if (dequeueAccum >= 10) {
					if (streamer.connectionNotifier != null) {
						streamer.connectionNotifier.timeout();
					}
					break;
				}
			}
			FfmpegNdk.flushPacketQueue();
		} else {
			this.streamer.stopStreamer();
			Log.i("RtmpStreamer", "terminating because headers could not be written");
		}
		Log.e("RtmpStreamer", "------senderThread ended");
	}
}

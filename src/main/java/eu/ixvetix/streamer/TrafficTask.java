/*
 * Timer job that reads FfmpegNdk's frame counter on each tick. It raises the streamer's bitrate
 * after three readings in a row at or below the threshold, and lowers it after three in a row at
 * or above.
 */
package eu.ixvetix.streamer;

import android.util.Log;

import java.util.TimerTask;

final class TrafficTask extends TimerTask {

	private TrafficObserver observer;

	TrafficTask(TrafficObserver observer) {

		this.observer = observer;
	}

	@Override
	public void run() {

		int counter = FfmpegNdk.readFrameCounter();
		Log.d("TrafficObserver", "counter: " + counter);

		// A counter equal to queueThreshold counts toward both shortQueueCount and longQueueCount.
		if (counter <= observer.queueThreshold.get()) {
			observer.shortQueueCount++;
		} else {
			observer.shortQueueCount = 0;
		}

		if (counter >= observer.queueThreshold.get()) {
			observer.longQueueCount++;
		} else {
			observer.longQueueCount = 0;
		}


		// With a threshold of 1, three ticks reading 1 bring both counters to 3, so the bitrate is
		// raised and then lowered in the same tick.
		if (observer.shortQueueCount == 3) {

			RtmpStreamer.getInstance().increaseBitRate();
			observer.shortQueueCount = 0;
		}

		if (observer.longQueueCount == 3) {

			RtmpStreamer.getInstance().decreaseBitRate();
			observer.longQueueCount = 0;
		}

	}
}

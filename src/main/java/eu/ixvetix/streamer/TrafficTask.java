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

		// A counter equal to frameCounter counts toward both stallCount and flowCount.
		if (counter <= observer.frameCounter.get()) {
			observer.stallCount++;
		} else {
			observer.stallCount = 0;
		}

		if (counter >= observer.frameCounter.get()) {
			observer.flowCount++;
		} else {
			observer.flowCount = 0;
		}


		// Three consecutive hits trigger the bitrate call and reset only that count.
		if (observer.stallCount == 3) {

			RtmpStreamer.getInstance().increaseBitRate();
			observer.stallCount = 0;
		}

		if (observer.flowCount == 3) {

			RtmpStreamer.getInstance().decreaseBitRate();
			observer.flowCount = 0;
		}

	}
}

/*
 * Holds the adaptive-bitrate state that TrafficTask reads and updates: a queue threshold and two
 * run-length counters, plus the Timer that runs the task.
 */
package eu.ixvetix.streamer;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class TrafficObserver {
	AtomicInteger queueThreshold;
	private Timer timer;
	private TimerTask task;
	private int counterBase;
	int shortQueueCount = 0;
	int longQueueCount = 0;
	private AtomicBoolean running= new AtomicBoolean(false);

	private static TrafficObserver instance = null;

	private TrafficObserver() {
	}

	/**
	 * Creates the instance on the first call; later calls return the same object.
	 */
	public static TrafficObserver getInstance() {
		if (instance == null) {
			instance = new TrafficObserver();
		}
		return instance;
	}

	public void start() {

		// Every start resets all counters. queueThreshold starts at 1.
		queueThreshold = new AtomicInteger(1);
		counterBase = 0;
		shortQueueCount = 0;
		longQueueCount = 0;

		timer = new Timer();
		task =  new TrafficTask(this);
		if (timer != null && task != null) {
			// The first run is immediate, then one every 850 ms on the timer's thread.
			timer.schedule(task, 0, 850);
			running.set(true);
		}
	}

	public void stop() {
		// Cancels only after a successful start, so calling stop before start does nothing. A
		// cancelled Timer cannot be reused, which is why start builds a new one.
		if (running.get()) {
			timer.cancel();
			running.set(false);
		}
	}
}

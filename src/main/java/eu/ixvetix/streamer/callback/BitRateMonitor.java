package eu.ixvetix.streamer.callback;

/**
 * Told by RtmpStreamer.applyBitrate when the streaming bit rate changes.
 */
public interface BitRateMonitor {

	void bitrateChanged(int initialValue, int currentValue);
}

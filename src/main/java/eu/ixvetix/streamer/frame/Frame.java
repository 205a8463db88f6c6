/*
 * Pairs one raw image with the timestamp FrameFeeder queues it under.
 */
package eu.ixvetix.streamer.frame;

public final class Frame {
	public byte[] data;
	public long timestamp;

	public Frame(byte[] data, long timestamp) {
		this.data = data;
		this.timestamp = timestamp;
	}
}

package eu.ixvetix.streamer.callback;

/**
 * Receives every state change of RtmpStreamer as its NEW_STATE_ value.
 */
public interface StreamerStateCallback {

	void event(int id);
}

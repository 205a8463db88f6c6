package eu.ixvetix.streamer.callback;

/**
 * Told by the sender thread when packets can no longer be sent.
 */
public interface ConnectionNotifier {

	void timeout();
}

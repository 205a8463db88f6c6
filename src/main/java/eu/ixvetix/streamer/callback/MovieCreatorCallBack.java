package eu.ixvetix.streamer.callback;

/**
 * Told by MovieCreatorTask when it starts merging and when the movie file is written.
 */
public interface MovieCreatorCallBack {

	void movieCreationStarted();

	void movieCreationEnded(String filePath);
}

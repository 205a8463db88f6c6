package eu.ixvetix.streamer.callback;

/**
 * Told by MovieCreatorTask when it starts merging and when the movie file is written; the path is
 * null when a source or the movie file could not be opened.
 */
public interface MovieCreatorCallBack {

	void movieCreationStarted();

	void movieCreationEnded(String filePath);
}

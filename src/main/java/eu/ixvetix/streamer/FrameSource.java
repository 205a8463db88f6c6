/*
 * Base type for sources that return a list of raw frames.
 */
package eu.ixvetix.streamer;

import java.util.List;

public abstract class FrameSource {
	
	public abstract List<byte[]> getFrames();

}

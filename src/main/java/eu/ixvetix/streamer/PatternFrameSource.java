package eu.ixvetix.streamer;

import java.util.ArrayList;
import java.util.List;

/**
 * Test pattern frame source
 */
final class PatternFrameSource extends FrameSource {

	private int blockSize;
	
	PatternFrameSource(int blockSize) {
		this.blockSize = blockSize;
	}
	
	@Override
	public final List<byte[]> getFrames() {
		
		List<byte[]> frames = new ArrayList<>();
		// blockSize bytes plus half as many again.
		byte[] frame = new byte[blockSize * 3 / 2];

		/* zero frame with a 2048-byte band of 127 right after the first blockSize bytes */
		for (int ii = 0; ii < blockSize * 3 / 2; ii++) {
			// For example, blockSize 4096 gives 6144 bytes, with bytes 4096 to 6143 set to 127.
			if ((ii < blockSize) || (ii >= (blockSize + 2048))) {
				frame[ii] = 0;
			} else {
				frame[ii] = 127;
			}
		}
		
		frames.add(frame);
		
		return frames;
	}
}

/*
 * Supplies two 640x480 test frames built by MCSTester, in a fixed order, as the frame list.
 */
package eu.ixvetix.streamer;

import java.util.ArrayList;
import java.util.List;

/**
 * Test image frame source
 */
final class TestImageFrameSource extends FrameSource {

	@Override
	public final List<byte[]> getFrames() {
			
		List<byte[]> frames = new ArrayList<>();

		// Both frames are built with the same size and the value 127.
		byte[] frame1 = MCSTester.getTestImage1(640, 480, 127);
		byte[] frame2 = MCSTester.getTestImage2(640, 480, 127);

		frames.add(frame1);
		frames.add(frame2);
		
		return frames;
	}
}

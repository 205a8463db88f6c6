package eu.ixvetix.streamer;

/**
 * Frame padding helpers and frame buffer state
 * 
 */
public class FrameBuffer {

    static byte [] addPlanePadding(byte[] frame) {
    	
    	// Assumes frame length is 3/2 of the first plane, for example 38016 bytes giving a
    	// 25344-byte first plane.
    	int lumaLen = frame.length / 3 * 2;
    	
    	// pad the luma plane up to a multiple of 2048 bytes
    	if ( lumaLen % 2048 != 0 ) {
    		// For example, 25344 % 2048 is 768, so 1280 zero bytes are inserted; a first plane
    		// already a multiple of 2048 is returned unchanged.
    		int zeroes = 2048 - (lumaLen % 2048);
    		int newLen = frame.length + zeroes;
    		
    		byte [] newFrame = new byte [ newLen ];
    		
    		System.arraycopy(frame, 0, newFrame, 0, lumaLen);
    		for ( int counter = 0; counter < zeroes; counter++ ) {
    			newFrame[lumaLen + counter] = 0;
    		}
    		System.arraycopy(frame, lumaLen, newFrame, lumaLen + zeroes, lumaLen / 2);
    		
    		frame = newFrame;
    	}
    	
    	return frame;
    }
    
    static byte [] addLinePadding(byte[] frame, int width, int height, int padding) {
    	
    	// frame must hold width*height*3/2 bytes, since padding is added after every width bytes,
    	// including the last plane.
    	int newLen = (width + padding) * height * 3 / 2;
    	
    	byte [] newFrame = new byte [ newLen ];
    	
		int newIndex = 0;
		
		for ( int counter = 0; counter < frame.length; counter++ ) {

			// do the copy
			newFrame[newIndex + counter] = frame[counter];
			
			// if we have enough on this line, insert the padding
			if ( counter % width == width - 1 ) {
				// For example, width 4 and padding 2: after byte 3 the next byte lands at index 6.
				newIndex += padding;
			}
		}
    	
    	return newFrame;
    }
        
    /** Does the frame have line padding? */
    boolean linePadded = false;
    
    /** Width and height of frame */
    int width, height;
    
    int linePaddingSize = -1;
    
    boolean planePadded = false;
}

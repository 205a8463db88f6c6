/*
 * Animates a highlight rectangle on the camera preview. The constructor centres a 120 by 70
 * rectangle on a point, and run resizes it in steps 40 ms apart and then hides it.
 */
package eu.ixvetix.streamer;

final class RectAnimator implements Runnable {

	private CameraPreview preview;

	public RectAnimator(CameraPreview cameraPreview, int x, int y) {
		preview = cameraPreview;
		preview.drawingRect = true;
		
		// this is the filling rect
		preview.left = x - 60;
		preview.top = y - 35;
		preview.right = x + 60;
		preview.bottom = y + 35;
	}

	@Override
	public final void run() {

		// how many iterations to perform
		final int n = 25;
		
		// Ten growing steps (ii 0 to 9) are followed by sixteen shrinking ones, so it ends 6 px
		// smaller per side.
		for (int ii = 0; ii <= n; ii++) {
			// grows first, then shrinks
			if (ii <= 9) {
				preview.left--;
				preview.top--;
				preview.right++;
				preview.bottom++;
			} else {
				preview.left++;
				preview.top++;
				preview.right--;
				preview.bottom--;
			}
			preview.postInvalidate();
			try {
				Thread.sleep(40);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		preview.drawingRect = false;
		preview.postInvalidate();
	}
}

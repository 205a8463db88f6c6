/*
 * Drives the record screen on the phone set up by Phone through clicks and hand-built touches.
 * Each effect is checked in three places: the stored preferences, the shadow camera's parameters
 * and state, and the RtmpStreamer singleton. Each test starts the app afresh through startApp,
 * which waits for the streamer to be READY with its preview shown.
 */
package eu.ixvetix.testingrtmp;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import eu.ixvetix.streamer.CameraPreview;
import eu.ixvetix.streamer.RtmpStreamer;
import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The record screen's camera controls and the resolution screen. */
public class RecordActivityTest extends AppTestBase {

	@Test
	public void startStoresProbedSizeAndComesUpReady() {
		// With no stored preferences, startup is expected to save 1280x720 and a frame-rate range
		// of 15000 to 30000, in thousandths of a frame per second as Camera reports ranges.
		prefs().edit().clear().commit();
		startApp();
		assertEquals(1280, prefs().getInt(Constants.WIDTH, 0));
		assertEquals(720, prefs().getInt(Constants.HEIGHT, 0));
		assertEquals(15000, prefs().getInt(Constants.MIN_FPS, 0));
		assertEquals(30000, prefs().getInt(Constants.MAX_FPS, 0));
		for (int id : new int[] {R.id.flip_camera_button, R.id.resolution_button, R.id.settings_button, R.id.save_button,
				R.id.flash_button, R.id.mic_button, R.id.stabilization_button, R.id.autoadapt_button, R.id.chronometer}) {
			assertTrue(activity.findViewById(id).isShown());
		}
		ToggleButton record = activity.findViewById(R.id.record_toggle_button);
		assertTrue(record.isShown() && record.isEnabled());
		assertNotNull(activity.getPreview().getParent());
		assertTrue(shadowOf(cameraManager().getCamera()).isPreviewing());
	}

	@Test
	public void flashAndStabilizationFollowTogglesAndAreRestored() {
		startApp();
		activity.findViewById(R.id.flash_button).performClick();
		activity.findViewById(R.id.stabilization_button).performClick();
		assertTrue(prefs().getBoolean(Constants.FLASH_ON, false));
		assertTrue(prefs().getBoolean(Constants.VIDEO_STABILIZATION_ENABLED, false));
		Camera.Parameters parameters = cameraManager().getCamera().getParameters();
		assertEquals("torch", parameters.getFlashMode());
		assertTrue(parameters.getVideoStabilization());

		// Flash and stabilization are switched off on the camera directly, without the app's
		// toggles, and then a fresh RecordFragment is attached. This checks that the fragment
		// re-applies both from the preferences and shows its toggles checked.
		cameraManager().flashOff();
		cameraManager().videoStabilizationOff();
		RecordFragment fragment = new RecordFragment();
		fragment.initRecordFragment(cameraManager(), null);
		activity.getFragmentManager().beginTransaction().replace(R.id.fragment_frame, fragment).commitNow();
		parameters = cameraManager().getCamera().getParameters();
		assertEquals("torch", parameters.getFlashMode());
		assertTrue(parameters.getVideoStabilization());
		assertTrue(((ToggleButton) fragment.getView().findViewById(R.id.flash_button)).isChecked());
		assertTrue(((ToggleButton) fragment.getView().findViewById(R.id.stabilization_button)).isChecked());
	}

	@Test
	public void flipOpensTheOtherCamera() {
		startApp();
		activity.findViewById(R.id.flip_camera_button).performClick();
		// Flip is expected to open camera id 1, store the front-camera choice and keep the preview
		// running on the new camera.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(prefs().getBoolean(Constants.USE_FRONT_CAMERA, false));
		assertTrue(shadowOf(cameraManager().getCamera()).isPreviewing());
	}

	@Test
	public void resolutionScreenStoresSizeAndBitRate() {
		startApp();
		activity.findViewById(R.id.resolution_button).performClick();
		waitFor(() -> activity.findViewById(R.id.resolution_radios) != null, 5000);
		RadioGroup radios = activity.findViewById(R.id.resolution_radios);
		// Three sizes are offered, with the current 1280x720 last and in bold. Picking 640x480
		// stores it, passes it to the streamer and moves the bold face from the old choice to the
		// new one.
		assertEquals(3, radios.getChildCount());
		RadioButton current = (RadioButton) radios.getChildAt(2);
		assertEquals("1280x720", current.getText().toString());
		assertEquals(Typeface.DEFAULT_BOLD, current.getTypeface());

		RadioButton vga = (RadioButton) radios.getChildAt(1);
		vga.performClick();
		assertEquals(640, prefs().getInt(Constants.WIDTH, 0));
		assertEquals(480, prefs().getInt(Constants.HEIGHT, 0));
		assertEquals(640, RtmpStreamer.getInstance().getImageWidth());
		assertEquals(Typeface.DEFAULT_BOLD, vga.getTypeface());
		assertEquals(Typeface.DEFAULT, current.getTypeface());

		SeekBar bitRate = activity.findViewById(R.id.bitrate_seekbar);
		// onStopTrackingTouch is called by hand, as when a drag ends. A progress of 1000 is
		// expected to store 1200 and to set the streamer to 1,200,000, with the label showing
		// 1200.
		bitRate.setProgress(1000);
		shadowOf(bitRate).getOnSeekBarChangeListener().onStopTrackingTouch(bitRate);
		assertEquals(1200, prefs().getInt(Constants.VIDEO_BIT_RATE, 0));
		assertEquals(1200000, (int) ReflectionHelpers.<Integer>getField(RtmpStreamer.getInstance(), "bitrate"));
		assertEquals("1200", ((TextView) activity.findViewById(R.id.bitrate_textview)).getText().toString());

		activity.findViewById(R.id.back_button).performClick();
		waitFor(() -> activity.findViewById(R.id.resolution_radios) == null, 5000);
		assertNotNull(activity.findViewById(R.id.record_toggle_button));
	}

	static MotionEvent touch(int action, float[][] points) {
		// Builds a MotionEvent with one pointer per point, pointer ids equal to their index, at
		// the current uptime. The fixed trailing arguments leave meta state, buttons, device, edge
		// flags, source and flags at 0, with x and y precision 1.
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
		for (int i = 0; i < points.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = points[i][0];
			coords[i].y = points[i][1];
		}
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, points.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void tapFocusesThereAndPinchZooms() {
		startApp();
		CameraPreview preview = activity.getPreview();
		float x = preview.getWidth() / 2f, y = preview.getHeight() / 2f;
		assertTrue(x > 0 && y > 0);
		// A tap at the centre of the preview is expected to set a 300-unit square focus area
		// centred on 0 in the camera's -1000..1000 coordinates. It should also switch to auto
		// focus and request an autofocus.
		preview.onTouchEvent(touch(MotionEvent.ACTION_UP, new float[][] {{x, y}}));
		Camera camera = cameraManager().getCamera();
		assertEquals(new Rect(-150, -150, 150, 150), camera.getParameters().getFocusAreas().get(0).rect);
		assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, camera.getParameters().getFocusMode());
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());

		// The second pointer's index is packed into the action with ACTION_POINTER_INDEX_SHIFT.
		// Spreading the fingers from 20 to 120 pixels apart is expected to zoom to 2, and closing
		// them to 40 pixels takes the zoom back to 0.
		preview.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				new float[][] {{x - 10, y}, {x + 10, y}}));
		preview.onTouchEvent(touch(MotionEvent.ACTION_MOVE, new float[][] {{x - 60, y}, {x + 60, y}}));
		assertEquals(2, camera.getParameters().getZoom());
		preview.onTouchEvent(touch(MotionEvent.ACTION_MOVE, new float[][] {{x - 20, y}, {x + 20, y}}));
		assertEquals(0, camera.getParameters().getZoom());
	}
}

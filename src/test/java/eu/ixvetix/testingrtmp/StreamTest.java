package eu.ixvetix.testingrtmp;

import android.hardware.Camera;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ToggleButton;
import eu.ixvetix.stubs.Phone;
import eu.ixvetix.stubs.RtmpServer;
import java.io.File;
import java.nio.file.Files;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StreamTest extends AppTestBase {

	private static RtmpServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new RtmpServer();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.close();
	}

	/** Saves a stream address (and user and password) in SettingActivity. */
	static void saveSettings(String url, String user, String password) {
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		((EditText) settings.findViewById(R.id.url_edit_text)).setText(url);
		((EditText) settings.findViewById(R.id.username_edit_text)).setText(user);
		((EditText) settings.findViewById(R.id.password_edit_text)).setText(password);
		((Button) settings.findViewById(R.id.save_button)).performClick();
	}

	/** Counts the FLV tags of a file: [audio, video]. */
	static int[] flvTags(File file) throws Exception {
		byte[] flv = Files.readAllBytes(file.toPath());
		int[] counts = new int[2];
		for (int i = 13; i + 11 <= flv.length; ) {
			int type = flv[i] & 0x1f;
			int size = ((flv[i + 1] & 0xff) << 16) | ((flv[i + 2] & 0xff) << 8) | (flv[i + 3] & 0xff);
			if (type == 8 || type == 9) {
				counts[type - 8]++;
			}
			i += 11 + size + 4;
		}
		return counts;
	}

	/**
	 * Gives camera frames through the camera's preview callback, 40 ms apart. Robolectric's encoder
	 * passes its input through, so each frame carries an H.264 stream, as a real encoder's output
	 * would, padded to the frame size.
	 */
	void streamFrames(int count) throws Exception {
		byte[] h264 = Files.readAllBytes(new File("src/test/resources/h264/test_images_nv12.h264").toPath());
		byte[] frame = new byte[1280 * 720 * 3 / 2];
		System.arraycopy(h264, 0, frame, 0, h264.length);
		for (int i = 0; i < count; i++) {
			shadowOf(activityCamera()).invokePreviewCallback(frame);
			waitFor(() -> true, 0);
			Thread.sleep(40);
		}
	}

	Camera activityCamera() {
		return org.robolectric.util.ReflectionHelpers.getField(
				org.robolectric.util.ReflectionHelpers.getField(activity, "cameraManager"), "camera");
	}

	@Test
	public void recordToggleStreamsToServerAndStops() throws Exception {
		startApp();
		saveSettings(RtmpServer.URL, "", "");
		Phone.frameSizedVideoEncoder();
		ToggleButton record = activity.findViewById(R.id.record_toggle_button);
		record.performClick();
		waitFor(() -> "STATE_STREAMING".equals(state()), 20000);
		assertFalse(activity.findViewById(R.id.settings_button).isEnabled());
		streamFrames(25);
		record.performClick();
		waitFor(() -> "STATE_READY".equals(state()), 20000);
		waitFor(() -> !record.isChecked(), 5000);
		assertTrue(activity.findViewById(R.id.settings_button).isEnabled());
		int[] tags = flvTags(server.recording("test"));
		assertTrue("audio tags " + tags[0], tags[0] > 5);
		assertTrue("video tags " + tags[1], tags[1] > 5);
	}
}

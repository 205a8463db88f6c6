package eu.ixvetix.testingrtmp;

import android.content.Context;
import android.content.SharedPreferences;
import eu.ixvetix.streamer.RtmpStreamer;
import eu.ixvetix.stubs.Phone;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertTrue;

/** Starts RecordActivity on the stand-in phone and waits for the app's background work. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/** MCSTester's two colour test images as H.264, as an encoder that reads NV12 makes them */
	protected static final byte[] H264 = read("src/test/resources/h264/test_images_nv12.h264");

	protected ActivityController<RecordActivity> controller;
	protected RecordActivity activity;

	@Before
	public void setUpPhone() {
		Phone.setUp();
	}

	@After
	public void stopStreamer() {
		if (controller != null && "STATE_STREAMING".equals(state())) {
			RtmpStreamer.getInstance().stopStreamer();
			waitFor(() -> "STATE_READY".equals(state()), 20000);
		}
		// credentials a test saved stay with the streamer; the next test starts without them
		RtmpStreamer.getInstance().setUser(null);
		RtmpStreamer.getInstance().setPassword(null);
	}

	protected static byte[] read(String path) {
		try {
			return java.nio.file.Files.readAllBytes(new java.io.File(path).toPath());
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	protected static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(Constants.PREF, Context.MODE_PRIVATE);
	}

	protected static String state() {
		return ReflectionHelpers.getField(RtmpStreamer.getInstance(), "state");
	}

	protected eu.ixvetix.streamer.manager.CameraManager cameraManager() {
		return ReflectionHelpers.getField(activity, "cameraManager");
	}

	/** Brings RecordActivity up: streamer READY, preview added and shown. */
	protected RecordActivity startApp() {
		controller = Robolectric.buildActivity(RecordActivity.class).setup();
		activity = controller.get();
		waitFor(() -> activity.getPreview() != null && "STATE_READY".equals(state()), 60000);
		Phone.showSurfaces(activity);
		return activity;
	}

	/** Runs the main looper until the condition holds, failing after timeoutMs. */
	protected static void waitFor(BooleanSupplier condition, long timeoutMs) {
		assertTrue("timed out waiting", Phone.runUntil(condition, timeoutMs));
	}
}

package eu.ixvetix.stubs;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import eu.ixvetix.streamer.StreamerService;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the phone's OS and device parts that Robolectric leaves out: a running service for
 * started intents, a back and a front camera with a phone's parameters, a microphone that gives a
 * tone at the rate asked for, the display's surface callbacks, and encoder buffers that hold a
 * camera frame.
 */
public final class Phone {

	public static final int[][] PREVIEW_SIZES = {{320, 240}, {640, 480}, {1280, 720}};
	public static final int MAX_ZOOM = 30;
	/** Tone frequency of the microphone, in Hz */
	public static final int TONE = 440;

	private static Service service;
	private static int startId;

	private Phone() {
	}

	/** Sets up the device and starts the streamer service; call on the main thread before each test. */
	public static void setUp() {
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			private long samples;

			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++, samples++) {
					data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * TONE * samples / record.getSampleRate()));
				}
				try {
					Thread.sleep(1000L * size / record.getSampleRate());
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return size;
			}
		});
		service = Robolectric.buildService(StreamerService.class).create().get();
		// a phone's external storage has a Download folder
		new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS).mkdirs();
	}

	private static void addCamera(int id, int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		ShadowCamera.addCameraInfo(id, info);
		// the parameters a camera gets at its first open are kept for its later opens
		Camera camera = Camera.open(id);
		Camera.Parameters parameters = camera.getParameters();
		ArrayList<String> sizes = new ArrayList<String>();
		for (int[] size : PREVIEW_SIZES) {
			sizes.add(size[0] + "x" + size[1]);
		}
		parameters.set("preview-size-values", String.join(",", sizes));
		parameters.set("preview-fps-range", "15000,30000");
		parameters.set("preview-fps-range-values", "(15000,30000)");
		parameters.set("flash-mode-values", "off,on,torch");
		parameters.set("flash-mode", "off");
		parameters.set("focus-mode-values", "auto,continuous-video");
		parameters.set("max-num-focus-areas", "1");
		parameters.set("video-stabilization-supported", "true");
		parameters.set("video-stabilization", "false");
		parameters.set("zoom-supported", "true");
		parameters.set("max-zoom", String.valueOf(MAX_ZOOM));
		parameters.set("zoom", "0");
		camera.setParameters(parameters);
		camera.release();
	}

	/** Waits until the service's worker thread has handled every intent started so far. */
	public static void awaitService() {
		shadowOf(ReflectionHelpers.<Looper>getField(service, "mServiceLooper")).idle();
	}

	/** Runs a started intent on the service's own worker thread, as Android does. */
	static synchronized void deliver(Intent intent) {
		if (service != null && StreamerService.class.getName().equals(intent.getComponent().getClassName())) {
			service.onStartCommand(intent, 0, ++startId);
		}
	}

	/**
	 * Gives "video/avc" encoders buffers that hold a frame of the largest preview size, still passing
	 * input through to output. Call once the streamer is READY.
	 */
	public static void frameSizedVideoEncoder() {
		int size = 1280 * 720 * 3 / 2;
		ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(size, size,
				(ByteBuffer in, ByteBuffer out) -> out.put(in)));
	}

	/** Runs the main looper's posts until the condition holds; false after timeoutMs. */
	public static boolean runUntil(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
	}

	/** Calls the surface callbacks of every SurfaceView in the activity, as the display does. */
	public static void showSurfaces(Activity activity) {
		showSurfaces(activity.getWindow().getDecorView());
	}

	private static void showSurfaces(View view) {
		if (view instanceof SurfaceView) {
			ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf((SurfaceView) view)).getFakeSurfaceHolder();
			for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
				callback.surfaceCreated(holder);
				callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				showSurfaces(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}

/*
 * Runs full streams from the record screen to the local RtmpServer, started once for the class,
 * and inspects what it recorded: FLV files per stream name and an access log. Camera frames are
 * pushed through the shadow camera's preview callback. Tests wait on the main looper for the
 * streamer's state and for the server's log. The order is: start the app, save settings, start the
 * stream, push frames, stop the stream, then read the recording.
 */
package eu.ixvetix.testingrtmp;

import android.hardware.Camera;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ToggleButton;
import eu.ixvetix.streamer.RtmpStreamer;
import eu.ixvetix.streamer.callback.MovieCreatorCallBack;
import eu.ixvetix.stubs.Phone;
import eu.ixvetix.stubs.RtmpServer;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Streaming to the local RTMP server, through the record screen's controls. */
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

	/** Saves a stream address, user and password in SettingActivity. */
	static void saveSettings(String url, String user, String password) {
		// Saving goes through the real settings screen, so the values reach both the preferences
		// and the streamer, as the save button does.
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		((EditText) settings.findViewById(R.id.url_edit_text)).setText(url);
		((EditText) settings.findViewById(R.id.username_edit_text)).setText(user);
		((EditText) settings.findViewById(R.id.password_edit_text)).setText(password);
		((Button) settings.findViewById(R.id.save_button)).performClick();
	}

	/** The payloads of an FLV file's tags of one type (8 audio, 9 video). */
	static List<byte[]> flvTags(File file, int type) throws Exception {
		byte[] flv = Files.readAllBytes(file.toPath());
		List<byte[]> tags = new ArrayList<byte[]>();
		// Skips the 9-byte FLV header and the 4-byte first previous-tag size, then walks the tags.
		// Each tag has an 11-byte header, where the low five bits of byte 0 give the type and
		// bytes 1 to 3 the big-endian payload size, followed by the payload and a 4-byte back
		// pointer. A tag of size 16 at offset 13 puts the next at 13 + 11 + 16 + 4 = 44. A
		// truncated last payload is left out.
		for (int i = 13; i + 11 <= flv.length; ) {
			int size = ((flv[i + 1] & 0xff) << 16) | ((flv[i + 2] & 0xff) << 8) | (flv[i + 3] & 0xff);
			if ((flv[i] & 0x1f) == type && i + 11 + size <= flv.length) {
				tags.add(java.util.Arrays.copyOfRange(flv, i + 11, i + 11 + size));
			}
			i += 11 + size + 4;
		}
		return tags;
	}

	/** Whether the audio tags from..to, AAC headers aside, carry only silence. */
	static boolean silent(List<byte[]> audio, int from, int to) {
		// In an FLV AAC audio tag, byte 1 is 0 for the sequence header. Headers are therefore
		// skipped, and only the raw frame bytes from offset 2 are checked for zero.
		for (byte[] tag : audio.subList(from, to)) {
			for (int i = 2; i < tag.length && tag[1] != 0; i++) {
				if (tag[i] != 0) {
					return false;
				}
			}
		}
		return true;
	}

	ToggleButton button(int id) {
		return activity.findViewById(id);
	}

	/** Starts the app with the stream address of the local server for the stream name. */
	void startAppFor(String name) {
		startApp();
		// Empty user and password keep credentials out of the stream address.
		saveSettings(RtmpServer.url(name), "", "");
		Phone.frameSizedVideoEncoder();
	}

	void startStream() {
		button(R.id.record_toggle_button).performClick();
		waitFor(() -> "STATE_STREAMING".equals(state()), 20000);
	}

	/** Stops the stream and waits until the server has closed its recording. */
	File stopStream(String name) {
		button(R.id.record_toggle_button).performClick();
		// The toggle must also read unchecked, so the screen has caught up with the state. The
		// stream name appearing between spaces in the access log marks the server as done with
		// that recording, so the returned file is complete.
		waitFor(() -> "STATE_READY".equals(state()) && !button(R.id.record_toggle_button).isChecked(), 20000);
		waitFor(() -> {
			try {
				return server.accessLog().contains(" " + name + " ");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}, 10000);
		return server.recording(name);
	}

	/**
	 * Gives camera frames through the camera's preview callback, 40 ms apart. Robolectric's encoder
	 * passes its input through, so each frame carries an H.264 stream, as a real encoder's output
	 * would, padded to the frame size.
	 */
	void streamFrames(int count) throws Exception {
		// One 4:2:0 frame at 1280x720 is 1280 × 720 × 3 / 2 = 1,382,400 bytes; the encoded stream
		// fills its start and the rest stays zero. Running the looper against a condition that
		// never holds just lets 40 ms pass.
		byte[] frame = new byte[1280 * 720 * 3 / 2];
		System.arraycopy(H264, 0, frame, 0, H264.length);
		Camera camera = cameraManager().getCamera();
		for (int i = 0; i < count; i++) {
			shadowOf(camera).invokePreviewCallback(frame);
			Phone.runUntil(() -> false, 40);
		}
	}

	@Test
	public void recordToggleStreamsToServerAndStops() throws Exception {
		startAppFor("stream");
		startStream();
		// While streaming, settings and resolution are disabled, and the chronometer's private
		// mStarted flag shows that it is running.
		assertFalse(activity.findViewById(R.id.settings_button).isEnabled());
		assertFalse(activity.findViewById(R.id.resolution_button).isEnabled());
		waitFor(() -> ReflectionHelpers.<Boolean>getField(activity.findViewById(R.id.chronometer), "mStarted"), 5000);
		streamFrames(25);
		File flv = stopStream("stream");
		assertTrue(activity.findViewById(R.id.settings_button).isEnabled());
		assertTrue(button(R.id.record_toggle_button).isEnabled());
		assertTrue(flvTags(flv, 8).size() > 5);
		assertTrue(flvTags(flv, 9).size() > 5);
	}

	@Test
	public void startAgainstClosedPortComesBackReady() {
		startApp();
		// Port 1 refuses the connection. Once the service has finished, the streamer should be
		// back in READY, with the toggle unchecked and the controls enabled.
		saveSettings("rtmp://127.0.0.1:1/live/none", "", "");
		button(R.id.record_toggle_button).performClick();
		Phone.awaitService();
		waitFor(() -> !button(R.id.record_toggle_button).isChecked(), 5000);
		assertEquals("STATE_READY", state());
		assertTrue(button(R.id.record_toggle_button).isEnabled());
		assertTrue(activity.findViewById(R.id.settings_button).isEnabled());
	}

	@Test
	public void credentialsReachTheServer() throws Exception {
		startAppFor("credentials");
		// The second save replaces the empty credentials that startAppFor stored. The server log
		// is expected to carry them as the stream's query.
		saveSettings(RtmpServer.url("credentials"), "alice", "secret");
		startStream();
		streamFrames(5);
		stopStream("credentials");
		assertTrue(server.accessLog(), server.accessLog().contains("credentials user=alice&password=secret"));
	}

	@Test
	public void recordingToFileMergesAMovie() throws Exception {
		startAppFor("movie");
		// The save button turns file recording on. The callback below records each path that
		// movieCreationEnded reports.
		button(R.id.save_button).performClick();
		assertTrue(prefs().getBoolean(Constants.RECORDING_ENABLED, false));
		List<String> movies = new CopyOnWriteArrayList<String>();
		RtmpStreamer streamer = RtmpStreamer.getInstance();
		streamer.setMovieCreatorCallBack(new MovieCreatorCallBack() {
			@Override
			public void movieCreationStarted() {
				// the phone's extractor reads the recorded audio file and the camera's video
				android.media.MediaFormat audio = android.media.MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1);
				android.media.MediaFormat video = android.media.MediaFormat.createVideoFormat("video/avc", 1280, 720);
				org.robolectric.shadows.ShadowMediaExtractor.addTrack(org.robolectric.shadows.util.DataSource.toDataSource(
						(String) ReflectionHelpers.getField(streamer, "audioFile")), audio, read(ReflectionHelpers.getField(streamer, "audioFile")));
				org.robolectric.shadows.ShadowMediaExtractor.addTrack(org.robolectric.shadows.util.DataSource.toDataSource(
						(String) ReflectionHelpers.getField(streamer, "videoFile")), video, H264);
			}

			@Override
			public void movieCreationEnded(String filePath) {
				movies.add(filePath);
			}
		});
		startStream();
		streamFrames(10);
		// The file paths are read once the media recorder exists, before stopping. After the stop,
		// the merged movie (named movie_ plus eight digits, an underscore and six digits) must be
		// larger than the video stream, and both source files must be gone.
		waitFor(() -> streamer.isStreaming() && ReflectionHelpers.getField(streamer, "mediaRecorder") != null, 5000);
		File audio = new File((String) ReflectionHelpers.getField(streamer, "audioFile"));
		File video = new File((String) ReflectionHelpers.getField(streamer, "videoFile"));
		stopStream("movie");
		waitFor(() -> !movies.isEmpty(), 10000);
		File movie = new File(movies.get(0));
		assertTrue(movie.getName().matches("movie_\\d{8}_\\d{6}\\.mp4"));
		assertTrue(movie.length() > H264.length);
		assertFalse(audio.exists());
		assertFalse(video.exists());
	}

	@Test
	public void adaptiveBitRateRaisesWhileStreamingAndResetsOnStop() throws Exception {
		startAppFor("adaptive");
		button(R.id.autoadapt_button).performClick();
		assertTrue(prefs().getBoolean(Constants.ADAPTIVE_BITRATE_ENABLED, false));
		RtmpStreamer streamer = RtmpStreamer.getInstance();
		List<int[]> changes = new CopyOnWriteArrayList<int[]>();
		streamer.registerBitRateMonitor((initial, current) -> changes.add(new int[] {initial, current}));
		startStream();
		// the observer raises the bit rate by 10 kb or lowers it by 150 kb from the queue's backlog
		for (int i = 0; i < 100 && changes.isEmpty(); i++) {
			streamFrames(2);
		}
		// The first change starts from 2,000,000 and is either 2,000,000 + 10,000 or 2,000,000 −
		// 150,000. The encoder is paused while it takes the new rate, so frames are pushed until
		// it resumes, after which it must run at the last reported rate. Stopping puts the
		// streamer back at 2,000,000.
		assertEquals(2000000, changes.get(0)[0]);
		int changed = changes.get(0)[1];
		assertTrue(changed == 2010000 || changed == 1850000);
		eu.ixvetix.streamer.codec.VideoCodec encoder = ReflectionHelpers.getField(streamer, "videoEncoder");
		for (int i = 0; i < 50 && encoder.paused.get(); i++) {
			streamFrames(1);
		}
		assertFalse("encoder reconfigured", encoder.paused.get());
		assertEquals(changes.get(changes.size() - 1)[1], encoder.bitrate);
		stopStream("adaptive");
		assertEquals(2000000, (int) ReflectionHelpers.<Integer>getField(streamer, "bitrate"));
	}

	@Test
	public void micToggleMutesTheAudio() throws Exception {
		startAppFor("mic");
		// The mic is off from the start, so the audio tags in the first third, after the first
		// tag, must be silent. Once the mic is switched on, the tags in the last third must carry
		// sound.
		button(R.id.mic_button).performClick();
		assertFalse(prefs().getBoolean(Constants.MIC_ON, true));
		startStream();
		streamFrames(20);
		button(R.id.mic_button).performClick();
		assertTrue(prefs().getBoolean(Constants.MIC_ON, false));
		streamFrames(20);
		List<byte[]> audio = flvTags(stopStream("mic"), 8);
		int n = audio.size();
		assertTrue(n > 10);
		assertTrue(silent(audio, 1, n / 3));
		assertFalse(silent(audio, 2 * n / 3, n));
	}

	@Test
	public void pauseStopsTheStreamAndReleasesTheCamera() throws Exception {
		startAppFor("pause");
		startStream();
		streamFrames(3);
		// Pausing the activity is expected to stop the stream and release the camera, and resuming
		// acquires a camera again.
		controller.pause();
		Phone.awaitService();
		waitFor(() -> "STATE_READY".equals(state()), 20000);
		assertEquals(null, cameraManager().getCamera());
		controller.resume();
		assertTrue(cameraManager().getCamera() != null);
	}
}

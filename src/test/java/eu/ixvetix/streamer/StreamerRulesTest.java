/*
 * Exercises RtmpStreamer, CameraManager, FrameFeeder, FrameBuffer, MovieCreatorTask and the
 * FfmpegNdk natives directly. Most tests use streamers built by reflection with a chosen state
 * string rather than going through the activity. Fields such as the state, the bit rate limits and
 * the static codec format are written with ReflectionHelpers. Tests that change static or
 * singleton state put it back in finally blocks or at their end, so later tests start from the
 * same point. Only the last test starts the whole app, to check that stored probe results are
 * loaded.
 */
package eu.ixvetix.streamer;

import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import eu.ixvetix.streamer.callback.MovieCreatorCallBack;
import eu.ixvetix.streamer.codec.AudioEncoder;
import eu.ixvetix.streamer.codec.VideoCodec;
import eu.ixvetix.streamer.frame.Frame;
import eu.ixvetix.streamer.manager.CameraManager;
import eu.ixvetix.streamer.movie.MovieCreatorTask;
import eu.ixvetix.testingrtmp.AppTestBase;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The streamer's state and bit rate rules, frame conversion and padding, and the native halves. */
public class StreamerRulesTest extends AppTestBase {

	/**
	 * Builds a streamer through its no-argument constructor by reflection, so no app start or
	 * camera is needed, and writes the state field directly; callers pass STATE_ strings or null.
	 */
	private static RtmpStreamer streamerIn(String state) {
		RtmpStreamer streamer = ReflectionHelpers.callConstructor(RtmpStreamer.class);
		ReflectionHelpers.setField(streamer, "state", state);
		return streamer;
	}

	@Test
	public void startOnlyFromReadyAndStopOnlyFromStreamingOrReady() {
		// start is expected to throw IllegalStateException from STATE_STREAMING. stop throws from
		// STATE_STOPPED but returns normally from STATE_READY and from a null state.
		try {
			streamerIn("STATE_STREAMING").start();
			fail("start from STREAMING");
		} catch (IllegalStateException expected) {
		}
		try {
			streamerIn("STATE_STOPPED").stop();
			fail("stop from STOPPED");
		} catch (IllegalStateException expected) {
		}
		streamerIn("STATE_READY").stop();
		streamerIn(null).stop();
	}

	@Test
	public void releaseAfterTheStreamStoppedStopsThePreview() {
		// The streamer has stopped while the preview still runs, and release is expected to stop
		// the preview on the camera the manager holds. The test releases that camera itself
		// afterwards.
		RtmpStreamer streamer = streamerIn("STATE_STOPPED");
		CameraManager cameraManager = new CameraManager();
		cameraManager.aquireCamera(false);
		cameraManager.cameraPreview();
		ReflectionHelpers.setField(streamer, "cameraManager", cameraManager);
		streamer.release();
		assertFalse(shadowOf(cameraManager.getCamera()).isPreviewing());
		cameraManager.releaseCamera();
	}

	@Test
	public void audioCaptureEndsQuietlyWhenTheMicrophoneCannotBeOpened() {
		RtmpStreamer streamer = streamerIn("STATE_STREAMING");
		// no microphone records at a megahertz
		streamer.audioSampleRate = 1000000;
		// running is set so the task goes into its capture path. It is expected to return without
		// leaving an AudioRecord behind and with capturing still false.
		streamer.running = true;
		new AudioCaptureTask(streamer).run();
		assertNull(streamer.audioRecord);
		assertFalse(streamer.capturing);
	}

	@Test
	public void resolutionsAreTheRequestedCamerasAndTheHeldOneStays() {
		// Limits the front camera (id 1) to a single 640x480 preview size before the manager holds
		// it, while the back camera keeps three sizes. Asking for the back camera's resolutions
		// must not swap out the held front camera's parameters, as the last check shows.
		Camera front = Camera.open(1);
		Camera.Parameters parameters = front.getParameters();
		parameters.set("preview-size-values", "640x480");
		front.setParameters(parameters);
		front.release();
		CameraManager cameraManager = new CameraManager();
		cameraManager.aquireCamera(true);
		assertEquals(3, cameraManager.getResolutions(false).size());
		assertEquals(1, cameraManager.getResolutions(true).size());
		assertEquals(1, cameraManager.getCamera().getParameters().getSupportedPreviewSizes().size());
		cameraManager.releaseCamera();
	}

	/** The preview format and conversion CameraManager picks for an encoder format and the camera's formats. */
	private static int[] previewFormatFor(int encoderFormat, String cameraFormats) {
		RtmpStreamer streamer = streamerIn("STATE_READY");
		streamer.width = 640;
		streamer.height = 480;
		CameraManager cameraManager = new CameraManager();
		Camera camera = cameraManager.aquireCamera(false);
		Camera.Parameters parameters = camera.getParameters();
		parameters.set("preview-format-values", cameraFormats);
		camera.setParameters(parameters);
		// Returns {preview format, conversion mode}. The static mediaCodecFormat is overridden for
		// the call and restored in finally, together with releasing the camera, so a failed
		// assertion does not leak either into other tests.
		int before = RtmpStreamer.getMediaCodecFormat();
		ReflectionHelpers.setStaticField(RtmpStreamer.class, "mediaCodecFormat", encoderFormat);
		try {
			cameraManager.createCameraParameters(streamer);
			return new int[] {camera.getParameters().getPreviewFormat(), streamer.conversionMode};
		} finally {
			ReflectionHelpers.setStaticField(RtmpStreamer.class, "mediaCodecFormat", before);
			cameraManager.releaseCamera();
		}
	}

	@Test
	public void previewIsConvertedFromNv21OrYv12RatherThanTakenAsNv16() {
		// NV16 (yuv422sp) is 4:2:2: an NV12 encoder converts NV21, an NV21 encoder YV12
		assertArrayEquals(new int[] {17, 1}, previewFormatFor(MCSTester.FORMAT_NV12, "yuv422sp,yuv420sp,yuv420p"));
		// 17 and 842094169 are ImageFormat.NV21 and ImageFormat.YV12. With NV21 offered, an NV12
		// encoder gets mode 1. With only yuv422sp and yuv420p offered, an NV21 encoder gets YV12
		// and mode 2.
		assertArrayEquals(new int[] {842094169, 2}, previewFormatFor(MCSTester.FORMAT_NV21, "yuv422sp,yuv420p"));
	}

	@Test
	public void movieCreationEndsWithNoFileWhenTheMovieCannotBeOpened() throws Exception {
		File dir = Files.createTempDirectory("movie").toFile();
		String audio = new File(dir, "audio.mp4").getPath(), video = new File(dir, "video.mp4").getPath();
		ShadowMediaExtractor.addTrack(DataSource.toDataSource(audio), MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), new byte[] {1, 2});
		ShadowMediaExtractor.addTrack(DataSource.toDataSource(video), MediaFormat.createVideoFormat("video/avc", 640, 480), H264);
		List<String> ended = new ArrayList<String>();
		// Both sources are registered with the shadow extractor, but the movie path sits in a
		// directory that is never created. The task is therefore expected to report its end
		// exactly once, with a null path. An AudioEncoder given a path in that same directory
		// turns its muxer off.
		new MovieCreatorTask(audio, video, new File(dir, "missing/movie.mp4").getPath(), new MovieCreatorCallBack() {
			@Override
			public void movieCreationStarted() {
			}

			@Override
			public void movieCreationEnded(String filePath) {
				ended.add(filePath);
			}
		}).run();
		assertEquals(java.util.Collections.singletonList(null), ended);
		assertFalse(new AudioEncoder(44100, 64000, true, new File(dir, "missing/audio.mp4").getPath()).muxerEnabled);
	}

	@Test
	public void bitRateStepsStayWithinLimits() {
		RtmpStreamer streamer = streamerIn("STATE_READY");
		ReflectionHelpers.setField(streamer, "maxBitrate", 2500000);
		ReflectionHelpers.setField(streamer, "minBitrate", 200000);
		streamer.bitrate = 2495000;
		streamer.increaseBitRate();
		assertEquals(2495000, streamer.bitrate);
		streamer.enableAdaptiveBitRate();
		streamer.increaseBitRate();
		assertEquals(2495000, streamer.bitrate);
		streamer.bitrate = 2490000;
		streamer.increaseBitRate();
		assertEquals(2500000, streamer.bitrate);
		streamer.bitrate = 340000;
		streamer.decreaseBitRate();
		assertEquals(340000, streamer.bitrate);
		streamer.bitrate = 350000;
		streamer.decreaseBitRate();
		assertEquals(200000, streamer.bitrate);
	}

	@Test
	public void previewFramesAreQueuedWithTheAudioClockInMicroseconds() {
		// With capturing false the frame is dropped. Once capturing, the expected timestamp is the
		// audio clock plus the wall time since audioStartMillis, in microseconds: 1,000,000 + 50 ×
		// 1000 = 1,050,000, with room up to 1,500,000 for a slow run. The queued frame holds the
		// same array that was passed in.
		RtmpStreamer streamer = streamerIn("STATE_STREAMING");
		byte[] data = new byte[12];
		streamer.onPreviewFrame(data, null);
		assertTrue(streamer.frameQueue.isEmpty());
		streamer.capturing = true;
		streamer.audioTimeUs.set(1000000);
		streamer.audioStartMillis.set(System.currentTimeMillis() - 50);
		streamer.onPreviewFrame(data, null);
		Frame frame = streamer.frameQueue.poll();
		assertSame(data, frame.data);
		assertTrue(frame.timestamp >= 1050000 && frame.timestamp < 1500000);
	}

	@Test
	public void trafficTaskStepsTheBitRateAfterThreeReadingsInARow() {
		// Uses the RtmpStreamer and TrafficObserver singletons. At the end, adaptive bit rate is
		// disabled and the packet queue flushed, so later tests see neither.
		RtmpStreamer streamer = RtmpStreamer.getInstance();
		ReflectionHelpers.setField(streamer, "state", "STATE_READY");
		ReflectionHelpers.setField(streamer, "maxBitrate", 2500000);
		ReflectionHelpers.setField(streamer, "minBitrate", 200000);
		streamer.bitrate = 1000000;
		streamer.enableAdaptiveBitRate();
		TrafficObserver observer = TrafficObserver.getInstance();
		observer.queueThreshold = new java.util.concurrent.atomic.AtomicInteger(1);
		observer.shortQueueCount = 0;
		observer.longQueueCount = 0;
		TrafficTask task = new TrafficTask(observer);
		// With the native queue empty, two runs change nothing and the third raises 1,000,000 by
		// 10,000 to 1,010,000, so a step needs three readings in a row.
		FfmpegNdk.flushPacketQueue();
		task.run();
		task.run();
		assertEquals(1000000, streamer.bitrate);
		task.run();
		assertEquals(1010000, streamer.bitrate);
		// Two packets put the queue above the threshold of 1. After three more runs the rate drops
		// by 150,000, from 1,010,000 to 860,000.
		FfmpegNdk.enqueuePacket(ByteBuffer.wrap(new byte[] {1, 2}), 2, 1, 0, 0);
		FfmpegNdk.enqueuePacket(ByteBuffer.wrap(new byte[] {1, 2}), 2, 1, 0, 0);
		task.run();
		task.run();
		task.run();
		assertEquals(860000, streamer.bitrate);
		FfmpegNdk.flushPacketQueue();
		streamer.disableAdaptiveBitRate();
	}

	/** Feeds one 4x2 frame through FrameFeeder and returns what reaches the encoder. */
	private static byte[] feed(int conversionMode, boolean linePadding) throws Exception {
		// Robolectric's codec passes its input through, so the first output buffer is exactly the
		// converted frame that FrameFeeder queued. The Y plane is 4 × 2 = 8 bytes and the chroma
		// is 4 bytes.
		RtmpStreamer streamer = streamerIn("STATE_STREAMING");
		streamer.width = 4;
		streamer.height = 2;
		streamer.conversionMode = conversionMode;
		streamer.linePadding = linePadding;
		streamer.linePaddingSize = 2;
		streamer.videoEncoder = new VideoCodec(4, 2, 30, 1000, 1);
		streamer.videoEncoder.open();
		streamer.videoEncoder.running = true;
		streamer.videoRunning = true;
		streamer.frameQueue.offer(new Frame(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 10, 20, 30, 40}, 0));
		Thread feeder = new Thread(new FrameFeeder(streamer));
		feeder.start();
		MediaCodec codec = streamer.videoEncoder.codec;
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		int index;
		long end = System.currentTimeMillis() + 5000;
		// Polls with a 10 ms timeout until output appears, failing once 5 seconds have passed.
		while ((index = codec.dequeueOutputBuffer(info, 10000)) < 0) {
			assertTrue(System.currentTimeMillis() < end);
		}
		byte[] out = new byte[info.size];
		codec.getOutputBuffer(index).get(out);
		// Clearing videoRunning and notifying on the queue's monitor wakes the feeder if it is
		// waiting, so join can return.
		streamer.videoRunning = false;
		synchronized (streamer.frameQueue) {
			streamer.frameQueue.notify();
		}
		feeder.join();
		codec.release();
		return out;
	}

	@Test
	public void frameFeederConvertsChromaAndPadsLines() throws Exception {
		// Only the last 4 chroma bytes change. Mode 1 swaps each pair. Mode 2 interleaves the
		// halves {10,20} and {30,40} starting with the first, and mode 3 starting with the second.
		// Mode 0 with line padding adds linePaddingSize zeros after every 4-byte row, chroma row
		// included: 3 rows × 6 = 18 bytes.
		assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 20, 10, 40, 30}, feed(1, false));
		assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 10, 30, 20, 40}, feed(2, false));
		assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 30, 10, 40, 20}, feed(3, false));
		assertArrayEquals(new byte[] {1, 2, 3, 4, 0, 0, 5, 6, 7, 8, 0, 0, 10, 20, 30, 40, 0, 0}, feed(0, true));
	}

	@Test
	public void planePaddingFillsTheFirstPlaneToA2048Multiple() {
		// The first plane is two thirds of the frame, 12 × 2 / 3 = 8 bytes. It is zero-filled up
		// to 2048, and the 4 chroma bytes follow, 2052 in all. For 3072 bytes the first plane is
		// already 2048, so the same array comes back.
		byte[] padded = FrameBuffer.addPlanePadding(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 10, 20, 30, 40});
		assertEquals(2052, padded.length);
		assertEquals(8, padded[7]);
		for (int i = 8; i < 2048; i++) {
			assertEquals(0, padded[i]);
		}
		assertArrayEquals(new byte[] {10, 20, 30, 40}, java.util.Arrays.copyOfRange(padded, 2048, 2052));
		byte[] aligned = new byte[3072];
		assertSame(aligned, FrameBuffer.addPlanePadding(aligned));
	}

	@Test
	public void nativeQueueCountsFlushesAndFailsWithoutConnection() {
		// The queue is flushed first because it is native state shared with other tests. With no
		// connection, deque returns a negative value yet still removes one packet, taking the
		// counter from 3 to 2.
		FfmpegNdk.flushPacketQueue();
		for (int i = 0; i < 3; i++) {
			FfmpegNdk.enqueuePacket(ByteBuffer.wrap(new byte[] {1, 2, 3, 4}), 4, 1, 0, i);
		}
		assertEquals(3, FfmpegNdk.readFrameCounter());
		assertTrue(FfmpegNdk.haveDataPackets());
		assertTrue(FfmpegNdk.deque() < 0);
		assertEquals(2, FfmpegNdk.readFrameCounter());
		FfmpegNdk.flushPacketQueue();
		assertEquals(0, FfmpegNdk.readFrameCounter());
		assertFalse(FfmpegNdk.haveDataPackets());
	}

	@Test
	public void probeNativesDecodeTheColourTestImagesAsAnNv12Encoder() throws Exception {
		// Mode 2 decodes the stored stream into 640x480 frames of 640 × 480 × 3 / 2 bytes. The
		// test checks three sample bytes of frame 1 and the per-band U and V readings, then
		// expects mode 3 to fail on the same stream.
		FfmpegNdk.enqueueTestPacket(ByteBuffer.wrap(H264), H264.length, 0, 0);
		assertTrue(FfmpegNdk.testVideo(2) >= 0);
		byte[] frame = new byte[640 * 480 * 3 / 2];
		FfmpegNdk.getTestFrame(frame, 1);
		assertTrue((frame[0] & 0xff) <= 20);
		assertTrue(Math.abs((frame[640 * 480] & 0xff) - 127) <= 2);
		assertTrue((frame[640 * 480 * 5 / 4] & 0xff) <= 2);
		FfmpegNdk.cleanupAfterTest(2);
		// the bands MCSTester.testColorFormat reads as NV12
		int u0 = FfmpegNdk.getTestU(0), v0 = FfmpegNdk.getTestV(0);
		assertTrue(u0 > 4267200 && u0 < 5486400 && v0 > 4267200 && v0 < 5486400);
		assertTrue(FfmpegNdk.getTestU(1) > 9144000 && FfmpegNdk.getTestV(1) < 609600);

		FfmpegNdk.enqueueTestPacket(ByteBuffer.wrap(H264), H264.length, 0, 0);
		assertTrue(FfmpegNdk.testVideo(3) < 0);
	}

	@Test
	public void startLoadsProbeResultsFromTheSettingsFile() throws Exception {
		// apiVersionUsed is set to the running SDK, and initialized is cleared so that startApp
		// goes through loading again. colorFormat 2 is expected to give FORMAT_NV21, and the
		// 1280x720 entry gives the padding flags. The file is expected to hold the same text
		// afterwards.
		File settings = ReflectionHelpers.getStaticField(MCSTester.class, "SETTINGS_FILE");
		settings.getParentFile().mkdirs();
		String json = "{\"apiVersionUsed\":" + Build.VERSION.SDK_INT + ",\"colorFormat\":2,\"perResolutionSettings\":"
				+ "[{\"width\":1280,\"height\":720,\"hasLinePadding\":true,\"linePaddingSize\":16,\"hasPlanePadding\":true}]}";
		Files.write(settings.toPath(), json.getBytes(StandardCharsets.UTF_8));
		ReflectionHelpers.setStaticField(RtmpStreamer.class, "initialized", false);
		try {
			startApp();
			assertEquals(MCSTester.FORMAT_NV21, RtmpStreamer.getMediaCodecFormat());
			RtmpStreamer streamer = RtmpStreamer.getInstance();
			assertTrue(streamer.linePadding);
			assertEquals(16, streamer.linePaddingSize);
			assertTrue(streamer.planePadding);
			assertEquals(json, new String(Files.readAllBytes(settings.toPath()), StandardCharsets.UTF_8));
		} finally {
			// Deleting the file and emptying perResolutionSettings keep the loaded results out of
			// later tests.
			settings.delete();
			ReflectionHelpers.setStaticField(MCSTester.class, "perResolutionSettings", new ArrayList<Object>());
		}
	}
}

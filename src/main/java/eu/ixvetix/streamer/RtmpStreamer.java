package eu.ixvetix.streamer;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;

import eu.ixvetix.streamer.callback.BitRateMonitor;
import eu.ixvetix.streamer.callback.ConnectionNotifier;
import eu.ixvetix.streamer.callback.MovieCreatorCallBack;
import eu.ixvetix.streamer.callback.StreamerStateCallback;
import eu.ixvetix.streamer.codec.AudioEncoder;
import eu.ixvetix.streamer.codec.AudioWorker;
import eu.ixvetix.streamer.codec.VideoCodec;
import eu.ixvetix.streamer.codec.VideoWorker;
import eu.ixvetix.streamer.exception.LibExpiredException;
import eu.ixvetix.streamer.frame.Frame;
import eu.ixvetix.streamer.manager.CameraManager;
import eu.ixvetix.streamer.movie.MovieCreatorTask;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The streamer handles all operations for mobile streaming
 */
public class RtmpStreamer implements Camera.PreviewCallback {

	// our threads
    private Thread framesThread;
    /**
     * Created in start but started only after the native startStreaming call succeeds; stop joins
     * it and clears it.
     */
    private Thread audioThread = null;
	private Thread senderThread = null;
	
	// stored camera manager
	private CameraManager cameraManager;
	
	// stored streamer state callback
	private StreamerStateCallback stateCallback;
	
	/**
	 * Static, so the native init and codec test in initData run once per process, not once per
	 * init call.
	 */
	private static boolean initialized = false;
	
	/**
	 * Base address; fullUrl is rebuilt from it whenever url, user or password changes.
	 */
	private String url;
	// active streaming url
	private String fullUrl;
	/**
	 * Credentials are appended to the url only when both user and password are non-null.
	 */
	private String user = null;
	private String password = null;
	
	private boolean useBackCamera = false;
	
	// bitrate used for local recording
	private int videoBitrate;
	
	// actual state expressed as string
	private String state;
	
	/**
	 * Saved in start and restored in stop, so adaptive changes do not carry over to the next
	 * session.
	 */
	private int initialBitrate;
	/**
	 * Bitrate before the last increase or decrease, passed to the BitRateMonitor.
	 */
	private int previousBitrate;
	/**
	 * Limits in bps, because init multiplies its kb arguments by 1000.
	 */
	private int maxBitrate;
	private int minBitrate;
	
	// video frame rate
	private int frameRate = 30;
	
	// timestamp for movies / file names
	private String timestamp;
	
	// names for video recording files
	private String movieFile;
	private String videoFile;
	private String audioFile;
	private String movieDirectory;

	// audio sampling rate
	int audioSampleRate = 44100;
	
	// audio bitrate
	int audioBitrate = 64000;
	
	// audio recorder
	AudioRecord audioRecord;
	
	// true if audio is muted
	boolean muted = false;
	
	// true if camera has changed resolution and needs reloading
	private boolean cameraDirty;
	
	// video resolution: width and height
	int width, height;
	
	// bitrate to use for video
	int bitrate; // bps
	
	// extra padding the camera uses for multiple resolutions
	boolean linePadding, planePadding;
	int linePaddingSize;

	/**
	 * Passed to VideoCodec only in start, so changes apply from the next start.
	 */
	private int keyframeInterval = 1;
	
	// conversion mode, set through setConversionMode
	int conversionMode;
	
	// which handles our encoding
	VideoCodec videoEncoder;

	/**
	 * Microseconds of audio read so far, written by the audio capture thread.
	 */
	AtomicLong audioTimeUs = new AtomicLong(0);
	/**
	 * Wall-clock millis at the moment audioTimeUs was last set; reset to zero when the audio
	 * thread ends.
	 */
	AtomicLong audioStartMillis = new AtomicLong(0);
	/**
	 * Frame time in microseconds is the last audio timestamp plus the wall-clock time elapsed since the audio
	 * thread set it.
	 */
	private long lastTimestamp;
	
	// used to get notified about latest bitrate
	private BitRateMonitor bitRateMonitor = null;
	
	/**
	 * Atomic because it is read on the service thread in start and stop.
	 */
	private AtomicBoolean adaptiveBitRateEnabled = new AtomicBoolean(false);
	
	// flag for enabling / disabling movie recording
	boolean recordingEnabled = false;
	/**
	 * Handed to MovieCreatorTask when stop builds the movie.
	 */
	private MovieCreatorCallBack movieCallback;
	/**
	 * Non-null only between startMediaRecorder and stopMediaRecorder.
	 */
	MediaRecorder mediaRecorder;
	
	// the activity we use
	private Activity activity;
	
	// this handles audio encoding
	AudioEncoder audioEncoder;
	
	/**
	 * The sender thread starts only once both flags have been seen true; both are reset at every
	 * start and stop.
	 */
	private AtomicBoolean hadFirstVideoPacket = new AtomicBoolean(false);
	private AtomicBoolean hadFirstAudioPacket = new AtomicBoolean(false);
	
	// the names of all the possible streamer states
	private static final String STATE_STARTING = "STATE_STARTING", STATE_STOPPING = "STATE_STOPPING";
	private static final String STATE_READY = "STATE_READY", STATE_STREAMING = "STATE_STREAMING";
	private static final String STATE_STOPPED = "STATE_STOPPED", STATE_INVALID = "STATE_INVALID";
	private static final String STATE_LIB_EXPIRED = "STATE_LIB_EXPIRED";
	
	public static final int NEW_STATE_READY       = 1;
	public static final int NEW_STATE_STARTING    = 2;
	public static final int NEW_STATE_STREAMING   = 3;
	public static final int NEW_STATE_STOPPING    = 4;
	public static final int NEW_STATE_STOPPED     = 5;
	public static final int NEW_STATE_INVALID     = 6;
	public static final int ERROR_STARTING        = 6;
	public static final int ERROR_STREAMING       = 7;

	/**
	 * setState unboxes the value, so every name passed to setState must have an entry
	 * here.
	 */
	private static Map<String, Integer> stateValues = new HashMap<>();
	static{
		stateValues.put(STATE_READY , NEW_STATE_READY);
		stateValues.put(STATE_STARTING , NEW_STATE_STARTING);
		stateValues.put(STATE_STREAMING , NEW_STATE_STREAMING);
		stateValues.put(STATE_STOPPING , NEW_STATE_STOPPING);
		stateValues.put(STATE_STOPPED , NEW_STATE_STOPPED);
		stateValues.put(STATE_INVALID , NEW_STATE_INVALID);
		stateValues.put(STATE_LIB_EXPIRED , -1);
	}

	/**
	 * @return the mediaCodecFormat
	 */
	public static int getMediaCodecFormat() {
		// Set only by initData, so it is meaningful only after the first init.
		return mediaCodecFormat;
	}

	// the format used by the media codec
	private static int mediaCodecFormat;
	
	/**
	 * Private; callers and StreamerService share the one instance from getInstance.
	 */
	private RtmpStreamer() {
	}

	/**
	 * Codes travel in the "action" extra and are dispatched by StreamerService.
	 */
	static final int ACTION_STOP = 0, ACTION_START = 1;
	static final int ACTION_APPLY_BITRATE = 2, ACTION_RELEASE = 3;

	/**
	 * Sends the stop action to the service
	 */
	public void stopStreamer() {
		
		// Runs asynchronously on the service worker thread, not on the caller's thread.
		sendServiceAction(ACTION_STOP);
	}
	
	/**
	 * Sends the start action to the service
	 */
	public void startStreamer () {
		
		sendServiceAction(ACTION_START);
	}
	
	/**
	 * Creates the StreamerService intent for the provided scope
	 * and starts it.
	 * 
	 * @param scope which action the service needs to take care of
	 */
	private void sendServiceAction(int scope) {
		
		// activity is set only by init, so this must not be called before init.
		Intent intent = new Intent(activity, StreamerService.class);
		Bundle bundle = new Bundle();
		bundle.putInt("action", scope);
		
		intent.putExtras(bundle);
		
		activity.startService(intent);
	}
	
	/**
	 * Updates the state value to the provided new state.
	 * 
	 * @param newState the name of the new state
	 */
	private void setState(String newState) {
		
		state = newState;
		
		// Throws if newState has no entry in stateValues.
		int newStateValue = stateValues.get(newState);
		
		// stateCallback is set by init, so setState is usable only after init.
		stateCallback.event(newStateValue);
	}
	
	/**
	 * Updates the bitrate value to the provided one.
	 * 
	 * @param newBitrate int representing the new bitrate value
	 */
	private void updateBitrate(int newBitrate) {
		
		/* bring it to bit values */
		bitrate = newBitrate * 1000;
		
		// state is null until init runs setState.
		if (state.equals(STATE_STREAMING)) {
			/* start the service in order to update the bitrate */
			sendServiceAction(ACTION_APPLY_BITRATE);
		}
	}
	
	/**
	 * @return an instance of this class(singleton)
	 */
	public static synchronized RtmpStreamer getInstance() {
		
		// synchronized so concurrent first calls still create only one instance.
		if(instance == null) {
			instance = new RtmpStreamer();
		}
		return instance;
	}
	
    private static RtmpStreamer instance;
    
    /**
     * Compares the current date with the expiry date; the result is not enforced.
     */
    private static void checkLicense() throws LibExpiredException {

		Calendar expDate = Calendar.getInstance();
		expDate.set(2014, 10, 30);
		Calendar current = Calendar.getInstance();
		current.after(expDate);
	}
    /**
     * Concatenating the authorization url with new user and password.
     * 
     */
    private void updateFullUrl() {
    	if ( user != null && password != null ) {
		    // For example, base U with user u and password p gives U?user=u&password=p; the values
		    // are inserted as given.
		    fullUrl = String.format("%s?user=%s&password=%s", url, user, password);
		} else {
			fullUrl = url;
		}
    }

    /**
     * Starts media recording while the streaming continue to be useful 
     * 
     * @return boolean true if the state of MediaRecorder is set to start
     */
	final boolean startMediaRecorder() {
		
		// Called from the audio thread on the first successful audio read, only when recording is
		// enabled.
		mediaRecorder = new MediaRecorder();
		camera = cameraManager.getCamera();
		// The camera must be unlocked before MediaRecorder.setCamera; stopMediaRecorder locks it
		// again.
		camera.unlock();
		
		mediaRecorder.setCamera(camera);
		// MediaRecorder requires the source, then the output format, then the encoder settings, in
		// this order.
		mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		mediaRecorder.setVideoFrameRate(frameRate);
		mediaRecorder.setVideoSize(width, height);
		// Already in bps, because init multiplies the kb value by 1000.
		mediaRecorder.setVideoEncodingBitRate(videoBitrate);
		// videoFile is assigned in start only when recording is enabled.
		mediaRecorder.setOutputFile(videoFile);
		
		try {
			mediaRecorder.prepare();
		} catch(IllegalStateException e) {
			Log.d("RtmpStreamer", "IllegalStateException preparing MediaRecorder: " + e.getMessage());
			// Resets, releases and relocks the camera, so a failed prepare leaves no recorder
			// behind.
			stopMediaRecorder();
			return false;
		} catch(IOException e) {
			Log.d("RtmpStreamer", "IOException preparing MediaRecorder: " + e.getMessage());
			stopMediaRecorder();
			return false;
		}
		mediaRecorder.start();
		
		/* the camera must be reconnected and reinserted with preview */
	    try {
			// A reconnect failure is only printed; the method still returns true.
			camera.reconnect();
		} catch (IOException e) {
			e.printStackTrace();
		}
	    // Re-registers this streamer so preview frames keep reaching onPreviewFrame while
	    // recording.
	    camera.setPreviewCallback(this);

		return true;
	}
	
	/**
	 * releases the MediaRecorder and locks the camera again
	 */
	final void stopMediaRecorder() {
		
		if(mediaRecorder != null) {
			mediaRecorder.reset();
			mediaRecorder.release();
			mediaRecorder = null;
			// The lock happens after the recorder is released, returning the camera to this
			// process.
			camera.lock();
        }
	}

	private Camera camera;
	
	/**
	 * Unbounded in practice, so offer in onPreviewFrame succeeds; it also serves as the monitor
	 * that wakes the frame feeder.
	 */
	BlockingQueue<Frame> frameQueue = new LinkedBlockingQueue<Frame>();

	/** Whether the audio capture loop is running */
	boolean running = false;
	
    /** Whether we're capturing right now actively */
	volatile boolean capturing = false;
	/** Whether the ffmpeg thread is running */
	volatile boolean streaming = false;
	/** Whether the frames thread is running */
	volatile boolean videoRunning = false;
		
	/**
	 * starts streaming and spawns required threads:
	 * - framesPreprocessorThread, uncompress and encoding of frames
	 * - senderThread, send of encoded frames
	 * 
	 */
	protected final void start() {

		try {

			checkLicense();
		}catch(LibExpiredException LEe) {

			Log.d("RtmpStreamer", String.format("library has expired"), LEe);
			setState(STATE_LIB_EXPIRED);
		}
		
		// Only READY may start; a session that ends in any other state needs reset first.
		if ( state.equals(STATE_READY) == false ) {
			throw new IllegalStateException("Cannot start from [" + state + "], need [" + STATE_READY + "]");
		}
		
		// One-second resolution, so two starts within the same second reuse the same file names.
		timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		
		if ( recordingEnabled ) {
			// Relies on setMovieDirectory having added the trailing separator.
			movieFile = movieDirectory + "movie_" + timestamp + ".mp4";
			videoFile = movieDirectory + "video_" + timestamp + ".mp4";
			audioFile = movieDirectory + "audio_" + timestamp + ".mp4";
		}
		
		setState(STATE_STARTING);
		
		/* check if params need to be applied to camera */
		if ( cameraDirty ) {
			Log.d("RtmpStreamer", "creez parametri camerei");
			// Applies width, height and frame rate to the camera before any capture thread starts.
			cameraManager.createCameraParameters(this);	
			cameraDirty = false;
		}

		// Restored in stop.
		initialBitrate = bitrate;
        
        videoRunning = true;
        
        /* our framePreProcessor thread takes care of the encoding of each frame */
        framesThread = new Thread(new FrameFeeder(this));

        running = true;
        
		audioThread = new Thread(new AudioCaptureTask(this), "RA: audio");
		
		streaming = true;

		// Cleared so the sender waits for first packets of this session.
		hadFirstAudioPacket.set(false);
		hadFirstVideoPacket.set(false);
		
		/* create our audio encoder */
		audioEncoder = new AudioEncoder(audioSampleRate, audioBitrate, recordingEnabled, audioFile);

		/* create the video encoder */
		videoEncoder = new VideoCodec(width, height, frameRate, bitrate, keyframeInterval);
		
		/* create our data thread which sends data */
		senderThread = new Thread(new SenderThread(this), "ndk loop");

		Log.d("RtmpStreamer", "Calling native method startStreaming");
		// A nonzero result means failure; state returns to READY so start can be retried, and the
		// created threads are never started.
		if ( FfmpegNdk.startStreaming(fullUrl, activity) != 0 ) {

			Log.e("RtmpStreamer", "setez state ready");
			setState(STATE_READY);
		} else {
			Log.d("RtmpStreamer", "start streaming");
			/* start audio and video recording */
			audioThread.start();

			// Registered now, but frames are queued only after the audio thread sets capturing.
			cameraManager.setPreviewCallback(this);
			framesThread.start();
			
			/* start our audio encoder */
			audioEncoder.running = true;
			audioEncoder.workerThread = new Thread(new AudioWorker(audioEncoder), "MCS: audio");
			audioEncoder.workerThread.start();
			
			/* our video encoder open and start */
			videoEncoder.open();
			videoEncoder.running = true;
			videoEncoder.workerThread = new Thread(new VideoWorker(videoEncoder), "MCS: video");
			videoEncoder.workerThread.start();
			
			/* start observation of traffic */
			if ( adaptiveBitRateEnabled.get() ) {

				TrafficObserver.getInstance().start();
			}
			
			// STATE_STREAMING is set only after every thread has started; stop requires this
			// state.
			setState(STATE_STREAMING);
			Log.d("RtmpStreamer", "All Threads have started");
		}
		
		Log.d("RtmpStreamer", "Native method startStreaming finished");
	}
	
	
	/**
	 * Stops streaming, joins all worker threads and releases the encoders.
	 */
	protected final void stop() {
		
		
		// state is null until init has run.
		if ( state == null ) {
			Log.e("RtmpStreamer", "stop state e null");
			return;
		}

		// Nothing was started, either because start never ran or because the native start failed.
		if ( state.equals(STATE_READY) ) {
			Log.e("RtmpStreamer", "stop STATE_READY");
			return;
		}

		if ( state.equals(STATE_STREAMING) == false ) {
			// Any state other than null, READY or STREAMING, such as STOPPED, throws here.
			throw new IllegalStateException("Cannot stop from [" + state + "], need [" + STATE_STREAMING + "]");
		}
		Log.e("RtmpStreamer", "execut stop streaming");

		setState(STATE_STOPPING);
		
		// New frames stop arriving before the consumers are joined.
		cameraManager.setPreviewCallback(null);

		if ( adaptiveBitRateEnabled.get() ) {

			TrafficObserver.getInstance().stop();
		}

		// Every loop flag is cleared before the joins below, or they could wait forever.
		videoRunning = false;
		
		running = false;
		streaming = false;
		
		audioEncoder.running = false;
		audioEncoder.muxerEnabled = false;
		
		videoEncoder.stopRunning();
		
		/* make sure queue gets flushed */
		FfmpegNdk.flushPacketQueue();
	
		
		/* shutdown recording thread (if any at all) */
		try {
			if ( audioThread != null && audioThread.isAlive() ) {
				Log.d("RtmpStreamer", "stopRecording: joining audioThread");
				audioThread.join();
				audioThread = null;
				Log.d("RtmpStreamer", "stopRecording:  audioThread has joined");
			}
			
			if ( framesThread != null && framesThread.isAlive() ) {
				Log.d("RtmpStreamer", "stopRecording: joining framesPreProcessorThread");
				// Wakes the frame feeder if it is waiting on the queue, so it can see that
				// videoRunning is false.
				synchronized ( frameQueue ) {
					frameQueue.notify();
				}
				framesThread.join();
				framesThread = null;
			}
			// Drops frames that were queued but never consumed.
			frameQueue.clear();
			Log.d("RtmpStreamer", "stopRecording: joining mediaCodecStreamer threads");
			// audio joins
			Log.i("AudioEncoder", "---start method joinAudioWorker-----");
			if ( audioEncoder.workerThread.isAlive() ) {
				audioEncoder.workerThread.join();
			}
			Log.i("AudioEncoder", "---end method joinAudioWorker-----");
			// The codec and muxer are released only after their worker has joined.
			audioEncoder.codec.stop();
			audioEncoder.codec.release();
			audioEncoder.codec = null;
			if ( audioEncoder.muxer != null ) {
				audioEncoder.muxer.stop();
				audioEncoder.muxer.release();
				audioEncoder.muxer = null;
			}
			Log.d("AudioEncoder", "audio codec objects released");
			// video joins
			if ( videoEncoder.workerThread.isAlive() ) {
				videoEncoder.workerThread.join();
			}
			if ( videoEncoder.codec != null ) {
				videoEncoder.codec.flush();
				videoEncoder.codec.stop();
				videoEncoder.codec.release();
				videoEncoder.codec = null;
			}
			
			/* shutdown sender threads */
			if ( senderThread != null && senderThread.isAlive() ) {
				Log.d("RtmpStreamer", "stopRecording: joining senderThread");
				senderThread.join();
				senderThread = null;
			}
			
			Log.d("RtmpStreamer", "stopRecording: all thread have ended");
		} catch ( InterruptedException IEe ) {
			Log.d("RtmpStreamer", "stopRecording: interrupted while waiting for worker threads to finish");
		}

		hadFirstAudioPacket.set(false);
		hadFirstVideoPacket.set(false);
		
		// Native data is released only after the sender has finished.
		FfmpegNdk.releaseData();
        
        /* build the movie from the recorded files */
        if ( recordingEnabled ) {
        	// The merge runs on its own thread so stop does not wait for it; it uses the file
        	// names set by start.
        	MovieCreatorTask task = new MovieCreatorTask(audioFile, videoFile, movieFile, movieCallback);
        	new Thread(task).start();
        }
        bitrate = initialBitrate;
		// set ended state
		setState(STATE_STOPPED);
	}

	/**
	 * Applies the current bitrate to the video encoder while streaming
	 */
	protected final void applyBitrate() {

		if ( state == null ) {
			
			Log.d("RtmpStreamer", "null state");
			return;
		}

		if ( state.equals(STATE_STREAMING) ) {
			
			// set bitrate on our codec
			videoEncoder.bitrate = bitrate;
			// Sets the paused flag on the video encoder; the codec is not touched here.
			videoEncoder.paused.set(true);
			
			if ( bitRateMonitor != null ) {
				// setBitrate does not update previousBitrate, so after a manual change this
				// reports the last adaptive value.
				bitRateMonitor.bitrateChanged(previousBitrate, bitrate);
			}
			
		}
	}
	/**
	 * Disables adaptive bitrate
	 */
	public void disableAdaptiveBitRate() {
		adaptiveBitRateEnabled.set(false);
	}
	/**
	 * Disables movie recording
	 */
	public void disableRecording() {
		recordingEnabled = false;
	}

	/**
	 * @return always 0
	 */
	public final int getEncoderStatus() {

		return 0;
	}

	/**
	 * @return whether streaming is running
	 */
	public final boolean isStreaming() {
		return this.streaming;
	}
	/**
	 * Enables adaptive bitrate
	 */
	public void enableAdaptiveBitRate() {
		adaptiveBitRateEnabled.set(true);
	}
	/**
	 * Enables movie recording
	 */
	public void enableRecording() {
		recordingEnabled = true;
	}
		
	/**
	 * Checks that adaptive bitrate is enabled and
	 * increases the bitrate by 10 kb if it stays within maxBitrate
	 *
	 */
	public final void increaseBitRate() {
		Log.d("RtmpStreamer", "increaseBitRate");
		int newBitrate;

		/* check that adaptive bitrate is enabled and newBitrate does not exceed maxBitrate */
		if (adaptiveBitRateEnabled.get() == true && (bitrate + 10000) <= maxBitrate) {

			/* calculate new video bitrate */
			newBitrate = (bitrate / 1000) + 10;

			previousBitrate = bitrate;

			// Multiplies back to bps and applies through the service only while streaming.
			updateBitrate(newBitrate);
			
			Log.d("RtmpStreamer", "previousBitRate: " + previousBitrate + ", newBitrate: " + newBitrate);
		}
	}
	

	/**
	 * Stops the recorder before releasing it, as MediaRecorder requires; this does nothing unless
	 * recording is active.
	 */
	public void forceStop() {
		if(recordingEnabled) {
			if(mediaRecorder != null) {
				mediaRecorder.stop();
				stopMediaRecorder();
			}
        }
	}
		
	/**
	 * Checks that adaptive bitrate is enabled and
	 * decreases the bitrate by 150 kb if it stays at least minBitrate
	 *
	 */
	public final void decreaseBitRate() {
		
		Log.d("RtmpStreamer", "decreaseBitRate");
		
		int newBitrate;
		
		/* check that adaptive bitrate is enabled and newBitrate is at least minBitrate */
		if (adaptiveBitRateEnabled.get() == true && (bitrate - 150000) >= minBitrate) {

			
			/**
			 * calculate new video bitrate and
			 * keep a track of current bitrate
			 */
			newBitrate = (bitrate / 1000) - 150;
			
			previousBitrate = bitrate;
			
			
			updateBitrate(newBitrate);
		} else {

			Log.d("RtmpStreamer", "current videoBitRate: " + bitrate);
		}
	}

	
	/**
	 * @return the displayOrientation
	 */
	public int getDisplayOrientation() {
		return 0;
	}

	/**
	 * @return the frameRate
	 */
	public int getFrameRate() {
		return frameRate;
	}
	
	/**
	 * @return the image height
	 */
	public int getImageHeight() {
		return height;
	}
	
	/**
	 * @return the image width
	 */
	public int getImageWidth() {
		return width;
	}
	
	/**
	 * Initializes the streamer and stores the parameters for later use.
	 * 
	 * @param cameraManager the camera manager
	 * @param url the address for streaming
	 * @param videoBitrate the bitrate for local recording, in kb
	 * @param bitrate the bitrate for streaming video, in kb
	 * @param minBitrate the minimum threshold for bitrate decreasing
	 * @param maxBitrate the maximum threshold for bitrate increasing
	 * @param videoWidth the camera width
	 * @param videoHeight the camera height
	 * @param callback the interface methods implementation for our parent
	 * @param activity our context
	 * @param connectionNotifier the connection notifier
	 */
	public void init(CameraManager cameraManager, String url, int videoBitrate, int bitrate, int minBitrate, int maxBitrate, int videoWidth,
			int videoHeight, StreamerStateCallback callback, Activity activity, ConnectionNotifier connectionNotifier) {

		try {

			this.cameraManager = cameraManager;
			stateCallback = callback;
			// kb to bps; for example, 1500 becomes 1500000.
			this.videoBitrate = videoBitrate * 1000;
			this.activity = activity;
			
			this.minBitrate = minBitrate * 1000;
			this.maxBitrate = maxBitrate * 1000;

			this.connectionNotifier = connectionNotifier;
			// Uses useBackCamera as set before the first init; later inits skip the test.
			initData(useBackCamera);
			setUrl(url);
			// Also marks the camera dirty, so start reapplies the camera parameters.
			setResolution(videoWidth, videoHeight);
			Log.e("RtmpStreamer", "width: " + videoWidth + ", height: " + videoHeight);
			this.bitrate = bitrate * 1000;
			checkLicense();
			// READY is reached only if every step above succeeded; any exception leaves INVALID or
			// LIB_EXPIRED, and start then throws.
			setState(STATE_READY);
		} catch(Exception ex) {
			
			// if our library has expired, send the specific error
			if ( ex instanceof LibExpiredException ) {
				Log.d("RtmpStreamer", String.format("library has expired"), ex);
				setState(STATE_LIB_EXPIRED);
			} else {
				Log.d("RtmpStreamer", "failed initializing streamer", ex);
				setState(STATE_INVALID);
			}
		}
	}
	
	/**
	 * Initializes FfmpegNdk once and tests the media codec color format.
	 * 
	 * @param useBackCamera whether the back camera is used
	 */
	public synchronized void initData(boolean useBackCamera) {
		
		
		// Guarded by the static flag under the instance lock, so it runs once per process.
		if(!initialized) {
		
			FfmpegNdk.initOnce();

			int status = MCSTester.testMediaCodec(useBackCamera, cameraManager);
			
			Log.d("RtmpStreamer", "testMediaCodec has returned: " + status);
			
			// A negative status is only logged; the color format is still read.
			if ( status < 0 ) {
				Log.d("RtmpStreamer", String.format("failed testing media codec: %d", status));
			}
			
			mediaCodecFormat = MCSTester.getColorFormat();
			Log.d("RtmpStreamer", String.format("mediaCodecFormat = %d", mediaCodecFormat));
			
			initialized = true;
		}
	}

	/**
	 * Stops streaming, if it is streaming, and stops the camera preview.
	 */
	public final void release() {

		/* stop rtmp streaming thread */
		if ( STATE_STREAMING.equals(state) ) {
			stop();
		}
		
		/* let camerawork release itself */
		cameraManager.stopPreview();
	}


	/**
	 * @param audioRate the audio sampling rate to set
	 */
	public void setAudioRate(int audioRate) {
		// Read by start and by the audio thread, so it applies from the next start.
		audioSampleRate = audioRate;
	}
	
	/**
	 * Sets the flag to be sure that the user choosed from option to use the back camera.
	 */
	public void setBackCamera() {
		useBackCamera = true;
	}
	
	/**
	 * @param newBitrate the bitrate to set
	 */
	public void setBitrate(int newBitrate) {
		
		/* bring us to bit values */
		bitrate = newBitrate * 1000;
		
		if (state.equals(STATE_STREAMING)) {
			/* start the service in order to update the bitrate */
			sendServiceAction(ACTION_APPLY_BITRATE);
		}
	}
	
	/**
	 * Currently has no effect.
	 * 
	 * @param cameraFormat the cameraFormat
	 */
	public void setCameraFormat(int cameraFormat) {
	}
	
	
	/**
	 * Marks the camera as dirty so its parameters get recreated on start.
	 */
	public void setCameraIsDirty() {
		// Consumed and cleared by start.
		cameraDirty = true;
	}

	/**
	 * @param mode the conversionMode to set
	 */
	public void setConversionMode(int mode) {
		conversionMode = mode;
	}
	
	/**
	 * @param frameRate the frameRate to set
	 */
	public void setFrameRate(int frameRate) {
		this.frameRate = frameRate;
		// must reload camera if new frameRate is set
		cameraDirty = true;
	}
	
	/**
	 * Sets the flag to be sure that the user choosed from option to use the front camera.
	 */
	public void setFrontCamera() {
		useBackCamera = false;
	}
	
	/**
	 * @param keyframeInterval the keyframeInterval to set
	 */
	public void setKeyframeInterval(int keyframeInterval) {
		// Applies when start creates the video encoder.
		this.keyframeInterval = keyframeInterval;
	}

	/**
	 * @param movieCallback the movieCallback to set
	 */
	public void setMovieCreatorCallBack(MovieCreatorCallBack movieCallback) {
		this.movieCallback = movieCallback;
	}

	/**
	 * @param path the movie directory to set
	 */
	public void setMovieDirectory(String path) {
		// we always store because it's used as gate
		if ( path.endsWith(File.separator) == false ) {
			// For example, "/x/movies" becomes "/x/movies/"; path must not be null.
			movieDirectory = path + File.separator;
		} else {
			movieDirectory = path;
		}
	}
	/**
	 * Set the user's password and reinit/update the full authorization url.
	 * 
	 * @param password the password string
	 */
	public void setPassword(String password) {

		this.password = password;

		updateFullUrl();
	}
	/**
	 * @param width the image width to set
	 * @param height the image height to set
	 */
	public void setResolution(int width, int height) {
		
		// Padding values depend only on the resolution and are recomputed on every resolution
		// change.
		linePadding = MCSTester.hasLinePadding(width, height);
		planePadding = MCSTester.hasPlanePadding(width, height);
		linePaddingSize = MCSTester.getLinePaddingSize(width, height);
		
		Log.d("RtmpStreamer", String.format("set resolution to %dx%d, paddings for are %s(%d)/%s", width, height, linePadding, linePaddingSize, planePadding));
		
		this.width = width;
		this.height = height;
		/* this will apply resolution changes */
		cameraDirty = true;
	}

	/**
	 * Set the authorization main url(kept while changing the user and password).
	 * 
	 * @param url String kept for later use  
	 */
	public void setUrl(String url) {

		this.url = url;

		updateFullUrl();
	}
	/**
	 * Set the user and reinit the full authorization url.
	 * 
	 * @param user the user string
	 */
	public void setUser(String user) {

		this.user = user;

		updateFullUrl();
	}
	
	/**
	* Muting audio recording
	*/
	public void muteAudio() {
		muted = true;
	}
	
	/**
	 * Unmuting audio recording
	 */
	public void unmuteAudio() {
		muted = false;
	}
	/**
	 * Called for each camera preview frame; queues it with a timestamp
	 * derived from the audio clock.
	 * 
	 * @param data byte[] data
	 * @param camera Camera where the frame comes from
	 */
	@Override
	public synchronized void onPreviewFrame(byte[] data, Camera camera) {

		// synchronized, so at most one frame is timestamped at a time.
		if(capturing) {

			/* convert to video timestamp as well, based on FPS		 */
			lastTimestamp = audioTimeUs.get() + ( System.currentTimeMillis() - audioStartMillis.get() ) * 1000L;
			Frame frame = new Frame(data, lastTimestamp);
			
			synchronized(frameQueue) {
				// notify is called under the same monitor the frame feeder and stop use.
				if(frameQueue.offer(frame)) {
					frameQueue.notify();
				}
			}
		}
	}
	/**
	 * Saves the bitRateMonitor object reference for its later use
	 * 
	 * @param monitor reference to the implementation of the callback methods
	 */
	public void registerBitRateMonitor(BitRateMonitor monitor) {
		this.bitRateMonitor = monitor;
	}

	ConnectionNotifier connectionNotifier;
	
	public void reset()
	{
		// Only a finished or ready streamer can return to READY.
		if(!state.equals(STATE_STOPPED) && !state.equals(STATE_READY)) {
			throw new IllegalStateException("Cannot reset from [" + state + "], need [" + STATE_STOPPED + "] or [" + STATE_READY + "]");
		}
		
		setState(STATE_READY);
	}

	public final synchronized void onVideoFirstPacket() {
		
		/* the sender starts once both first audio and video packets arrived; synchronized with
		 * onAudioFirstPacket, so one of the two always sees the other's flag */
		if(hadFirstAudioPacket.get() == true && (hadFirstVideoPacket.get() == false)) {
			senderThread.start();
			Log.e("RtmpStreamer", "senderThread started by videoEncoder");
		}
		hadFirstVideoPacket.set(true);
		Log.e("RtmpStreamer", "hadFirstVideoPacket");
	}

	public final synchronized void onAudioFirstPacket() {
		// Mirrors onVideoFirstPacket with the roles swapped.
		if((hadFirstVideoPacket.get() == true) ) {
			if(hadFirstAudioPacket.get() == false) {
				senderThread.start();
				Log.d("FFMPEG_NDK_C", "senderThread started by audioEncoder");
			}
		}
		hadFirstAudioPacket.set(true);
		Log.e("RtmpStreamer", "hadFirstAudioPacket");
	}

}

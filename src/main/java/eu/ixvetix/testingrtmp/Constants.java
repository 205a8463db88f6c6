/*
 * Holds the name of the SharedPreferences file and the keys stored in it. Each key is paired with
 * a DEF_ value that callers pass as the fallback when the key is absent, as RecordActivity does
 * for the URL, bitrates, width, height and camera choice.
 */
package eu.ixvetix.testingrtmp;

/**
 * Constants.
 * 
 */
public class Constants {

	/**
	 * String keys for preference entries; DEF_URL_LINK is the fallback stream address when
	 * URL_LINK has not been saved yet.
	 */
	public static final String URL_LINK = "url_link", PREF = "streamer_settings",
			VIDEO_RECORDING_BIT_RATE = "video_recording_bit_rate", VIDEO_BIT_RATE = "video_bit_rate", WIDTH = "width",
			HEIGHT = "height", FLASH_ON = "flash_on", MIC_ON = "mic_on", DEF_URL_LINK = "rtmp://", 
			USE_FRONT_CAMERA = "use_front_camera", VIDEO_STABILIZATION_ENABLED = "video_stabilization",
			ADAPTIVE_BITRATE_ENABLED = "adaptive_bitrate_enabled", FPS = "frame_per_second", USER = "username",
			PASS = "password", SECURED_ENABLED= "secured", MIN_FPS = "min_fps", MAX_FPS = "max_fps";

	/**
	 * DEF_MIN_BIT_RATE and DEF_MAX_BIT_RATE have no matching keys and are passed straight to
	 * RtmpStreamer.init rather than read from preferences.
	 */
	public static final int DEF_RECORDING_BIT_RATE = 2000, DEF_VIDEO_BIT_RATE = 2000, DEF_MAX_BIT_RATE = 2500,
			DEF_MIN_FPS = 20, DEF_MAX_FPS = 30, DEF_WIDTH = 720, DEF_HEIGHT = 480, DEF_MIN_BIT_RATE = 200, 
			DEF_AUDIO_BIT_RATE = 64, DEF_SAMPLE_RATE = 44100, DEF_KFI = 1, DEF_FPS = 30 ;

	public static final String AUDIO_BIT_RATE = "audio_bit_rate", SAMPLE_RATE = "sample_rate", KFI = "key_frame_interval";

	public static final boolean DEF_FLASH_ON = false, DEF_MIC_ON = true, DEF_SECURED = false, DEF_USE_FRONT_CAMERA = false,
			DEF_ADAPTIVE_BITRATE_ENABLED = false, DEF_VIDEO_STABILIZATION_ENABLED = false, DEF_RECORDING_ENABLED = false;

	public static final String DEF_USER = "", DEF_PASS = "";

	public static final String RECORDING_ENABLED = "recording_enabled";
		
}

package eu.ixvetix.streamer;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * This service will handle all operations that needs a fast
 * execution so that UI thread will avoid any inconvenience
 */
public class StreamerService extends IntentService {

	private static final String TAG = "StreamerService";

	/**
	 * IntentService requires a name for its worker thread
	 */
	public StreamerService() {
		// IntentService handles intents one at a time on this worker, so start, stop and bitrate
		// changes never overlap.
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if ( intent != null ) {

			Bundle bundle = intent.getExtras();
			// getInt returns 0 when the key is missing, which maps to ACTION_STOP.
			int action = bundle.getInt("action");

			switch(action) {
			
				case RtmpStreamer.ACTION_STOP:
					
					RtmpStreamer.getInstance().stop();
					
					break;
				case RtmpStreamer.ACTION_START:
					
					RtmpStreamer.getInstance().start();
					
					break;
				case RtmpStreamer.ACTION_APPLY_BITRATE:
					
					RtmpStreamer.getInstance().applyBitrate();
					
					break;
				case RtmpStreamer.ACTION_RELEASE:
					
					RtmpStreamer.getInstance().release();
					
					break;
				// Unknown codes are ignored.
				default:
					break;
			}
			
			Log.d(TAG, "onHandleIntent with scope: " + action);
		}
	}
}

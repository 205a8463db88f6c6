/*
 * Records mono 16-bit PCM from the microphone on its own thread and passes it to the streamer's
 * audio encoder while rs.running is true. Each read advances the audio clock in rs.audioTimeUs and
 * rs.audioStartMillis, which RtmpStreamer uses to timestamp preview frames. The first successful
 * read sets rs.capturing, which lets preview frames be queued, and starts local recording if it is
 * enabled. On exit the task stops the recorder, releases the AudioRecord and resets the clock.
 */
package eu.ixvetix.streamer;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.util.Log;

import java.nio.ShortBuffer;

final class AudioCaptureTask implements Runnable {

	private RtmpStreamer rs;
	
	AudioCaptureTask(RtmpStreamer rs) {
		this.rs = rs;
	}

	@Override
	public final void run() {
		
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		
		try {
			int bufferSize = AudioRecord.getMinBufferSize(rs.audioSampleRate, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			rs.audioRecord = new AudioRecord(AudioSource.MIC, rs.audioSampleRate, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		
			short[] audioData = new short[bufferSize];
		
			ShortBuffer audioBuffer = ShortBuffer.wrap(audioData);
		
			rs.audioRecord.startRecording();

			int readBufferSize;
			long totalRead = 0;
		
			int samplesPerFrame = rs.audioEncoder.primeInput();
			long audioTimestamp = 0;
		
			while (rs.running) {

				// Each read takes one encoder frame of samples unless that is more than the buffer
				// length; for example, 1024 samples per frame and a buffer of 3584 reads 1024.
				readBufferSize = samplesPerFrame > bufferSize ? bufferSize : samplesPerFrame;
				int read = rs.audioRecord.read(audioData, 0, readBufferSize);
				if (read > 0) {
					// The timestamp comes from the sample count, not from wall time: 44100 samples
					// read at 44100 Hz give 1,000,000 µs.
					totalRead += read;
					// compute timestamp in microseconds
					audioTimestamp = 1000000L * totalRead / rs.audioSampleRate;
					/* convert to video timestamp as well, based on FPS*/
					rs.audioTimeUs.set(audioTimestamp);
					rs.audioStartMillis.set(System.currentTimeMillis());
					
					// Samples are zeroed after the clock update, so timestamps keep advancing
					// while muted.
					if (rs.muted) {
						for (int ii = 0; ii < read; ii++) {
							audioData[ii] = 0;
						}
					}
					
					// write samples to our encoder
					rs.audioEncoder.writeSamples(audioBuffer, read, rs.audioTimeUs.get());

					// Only the first successful read of a session gets here.
					if (rs.capturing == false) {
						rs.capturing = true;
					
						if ( rs.recordingEnabled ) {
							rs.startMediaRecorder();
						}
					}
				}
			}
			Log.e("RtmpStreamer", " AUDIO WORKER before releasing recorder");
			
			rs.capturing = false;
	
			if ( rs.recordingEnabled ) {
				if(rs.mediaRecorder != null) {
					rs.mediaRecorder.stop();
					rs.stopMediaRecorder();
				}
			}
		} catch (Exception e) {
			// Exceptions, including a microphone that cannot be opened, are only printed; the
			// recorder below is still released.
			e.printStackTrace();
		}
		if (rs.audioRecord != null) {
			// A recorder that could not be initialised cannot be stopped, only released.
			if (rs.audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
				rs.audioRecord.stop();
			}
			rs.audioRecord.release();
			rs.audioRecord = null;
			Log.v("RtmpStreamer", "audioRecord released");
		}
		
		rs.audioTimeUs.set(0);
		Log.v("RtmpStreamer", "AudioThread Finished");
	}
}

package eu.ixvetix.streamer.movie;

import android.media.MediaCodec;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * This class wraps an Android MediaMuxer class in order to add synchronization when writing data.
 */
public final class MuxerWrapper {
    /**
     * Stays null if the output file could not be opened in the constructor.
     */
    MediaMuxer mediaMuxer; // wrapped media muxer
    /**
     * Set by MovieCreatorTask from addTrack before the muxer is started.
     */
    int videoTrack, audioTrack; // indices of the video and audio tracks in the muxer

    /**
     * Creates a new object of type MuxerWrapper which has as a data member a MediaMuxer object which muxes in a file.
     * @param path: full path to the output file
     */
    public MuxerWrapper(String path) {
        try {
            // An IOException is only printed, leaving mediaMuxer null; MovieCreatorTask.run checks it.
            mediaMuxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes sample data to the audio track.
     * @param buffer: buffer where the data is
     * @param info: buffer info about data
     */
    public final synchronized void writeSample(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        // Always writes to audioTrack; the lock is this wrapper instance.
        mediaMuxer.writeSampleData(audioTrack, buffer, info);
    }
}

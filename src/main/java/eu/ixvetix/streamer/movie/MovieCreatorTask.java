/*
 * Copies track 0 of an audio file and track 0 of a video file into one MP4 file, then deletes both
 * sources. The constructor creates the two MediaExtractors and the MuxerWrapper, which opens the
 * output file at once. run then gives the extractors their sources, adds both tracks, starts the
 * muxer, writes every audio sample followed by every video sample, and stops it. The optional
 * callback hears of the start and of the end, receiving the output path on success or null after
 * an IOException.
 */
package eu.ixvetix.streamer.movie;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import eu.ixvetix.streamer.callback.MovieCreatorCallBack;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * This class creates a movie from two sources (audio and video) and saves that file.
 * The source files are deleted afterwards.
 */
public final class MovieCreatorTask implements Runnable {
    /**
     * outputPath is kept only for the error message and the callback, since the muxer already
     * received the path in the constructor.
     */
    private String audioPath, videoPath, outputPath;

    private MediaFormat audioFormat, videoFormat;
    private MuxerWrapper muxer;
    private MovieCreatorCallBack callback;

    private MediaExtractor audioExtractor = null;
    private MediaExtractor videoExtractor = null;

    public MovieCreatorTask(String pathToAudioSource, String pathToVideoSource, String pathToDestination, MovieCreatorCallBack callback) {
        audioPath = pathToAudioSource;
        videoPath = pathToVideoSource;

        outputPath = pathToDestination;

        this.callback = callback;

        // Extractors get no data source until run, so building the task opens only the output
        // file.
        audioExtractor = new MediaExtractor();
        videoExtractor = new MediaExtractor();

        muxer = new MuxerWrapper(pathToDestination);
    }

    /**
     * Takes track 0 whatever its type; a file with no tracks yields null, which run turns into a
     * RuntimeException.
     */
    private static MediaFormat firstTrackFormat(MediaExtractor mediaExtractor) {
        int count = mediaExtractor.getTrackCount();
        return count != 0 ? mediaExtractor.getTrackFormat(0) : null;
    }

    /**
     * Copies every sample of the selected audio track through the synchronized writeSample,
     * reusing one 1 MiB buffer. Each sample keeps its source timestamp and flags, and the loop
     * ends when readSampleData returns a negative size at end of stream.
     */
    private void writeAudio() {
        int sampleSize;

        MediaCodec.BufferInfo dstBufferInfo = new MediaCodec.BufferInfo();

        ByteBuffer inputBuff = ByteBuffer.allocate(1024 * 1024);

        boolean done = false;

        while (!done) {
            inputBuff.clear();
            sampleSize = audioExtractor.readSampleData(inputBuff, 0);
            if (sampleSize < 0) {
                done = true;
            } else {
                dstBufferInfo.presentationTimeUs = audioExtractor.getSampleTime();
                dstBufferInfo.offset = inputBuff.position();
                dstBufferInfo.size = sampleSize;
                dstBufferInfo.flags = audioExtractor.getSampleFlags();
                muxer.writeSample(
                        inputBuff, dstBufferInfo);
                // advance moves to the next sample; without it readSampleData would keep returning
                // the same one.
                audioExtractor.advance();
            }
        }
    }

    /**
     * Same copy loop as writeAudio, but it writes to videoTrack directly on the wrapped MediaMuxer
     * rather than through writeSample.
     */
    private void writeVideo() {
        int sampleSize;

        MediaCodec.BufferInfo dstBufferInfo = new MediaCodec.BufferInfo();

        ByteBuffer inputBuff = ByteBuffer.allocate(1024 * 1024);

        boolean done = false;

        while (!done) {
            inputBuff.clear();
            sampleSize = videoExtractor.readSampleData(inputBuff, 0);
            if (sampleSize < 0) {
                done = true;
            } else {
                dstBufferInfo.presentationTimeUs = videoExtractor.getSampleTime();
                dstBufferInfo.offset = inputBuff.position();
                dstBufferInfo.size = sampleSize;
                dstBufferInfo.flags = videoExtractor.getSampleFlags();
                muxer.mediaMuxer.writeSampleData(muxer.videoTrack, inputBuff, dstBufferInfo);
                videoExtractor.advance();
            }
        }
    }

    /**
     * Runs the whole mux on the calling thread; runtime errors such as a missing track propagate
     * out of run(). Extractors and muxer are released either way.
     */
    @Override
    public final void run() {
        try {
            // Start is reported before the output check, so a muxer that failed to open still
            // yields a start followed by an end with null.
            if(callback != null) callback.movieCreationStarted();

            if (muxer.mediaMuxer == null) {
                throw new IOException("Cannot open " + outputPath);
            }

            // An IOException from either setDataSource, or an output that could not be opened, is
            // printed and ends the callback with no file.
            audioExtractor.setDataSource(audioPath);

            audioFormat = firstTrackFormat(audioExtractor);
            if (audioFormat != null) {
                audioExtractor.selectTrack(0);
                muxer.audioTrack = muxer.mediaMuxer.addTrack(audioFormat);
            }
            else {
                throw new RuntimeException("No audio track found in " + audioPath);
            }

            videoExtractor.setDataSource(videoPath);

            videoFormat = firstTrackFormat(videoExtractor);
            if (videoFormat != null) {
                videoExtractor.selectTrack(0);
                muxer.videoTrack = muxer.mediaMuxer.addTrack(videoFormat);
            }
            else {
                throw new RuntimeException("No video track found in " + videoPath);
            }

            // Both tracks are added before this call, since MediaMuxer accepts no new tracks once
            // started.
            muxer.mediaMuxer.start();

            // All audio is written before any video, so samples reach the muxer in two runs rather
            // than interleaved by time.
            writeAudio();
            if (audioExtractor != null) {
                audioExtractor.release();
                // Nulling each extractor after release keeps the finally block from releasing it a
                // second time.
                audioExtractor = null;
            }

            writeVideo();
            if (videoExtractor != null) {
                videoExtractor.release();
                videoExtractor = null;
            }

            if (muxer.mediaMuxer != null) {
                // stop finishes writing the MP4 file, and nulling the field keeps finally from
                // releasing the muxer again.
                muxer.mediaMuxer.stop();
                muxer.mediaMuxer.release();
                muxer.mediaMuxer = null;
            }

            // The sources are deleted only after the muxer has stopped; any exception before this
            // point leaves them in place.
            File audioFile = new File(audioPath);
            audioFile.delete();

            File videoFile = new File(videoPath);
            videoFile.delete();

            if(callback != null) callback.movieCreationEnded(outputPath);

        } catch (IOException e) {
            e.printStackTrace();
            if(callback != null) callback.movieCreationEnded(null);
        } finally {
            // Left set only when a step above failed.
            if (audioExtractor != null) {
                audioExtractor.release();
            }
            if (videoExtractor != null) {
                videoExtractor.release();
            }
            if (muxer.mediaMuxer != null) {
                muxer.mediaMuxer.release();
            }
        }
    }
}

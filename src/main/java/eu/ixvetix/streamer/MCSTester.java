/*
 * Probes how a hardware encoding path, driven through VideoEncoder and FfmpegNdk, lays out 4:2:0
 * frames for each camera resolution, then pads outgoing frames to match that layout.
 * testMediaCodec either loads earlier results from a JSON file on external storage or runs three
 * tests and saves their results: the line padding test for each camera resolution, then one color
 * format test, then the plane padding test for each resolution. Every test goes through
 * doStreamerTest, which encodes frames, runs FfmpegNdk.testVideo and copies back one frame per
 * input. The static colorFormat and perResolutionSettings hold all results. The list is null until
 * testMediaCodec fills it, so the per-resolution lookups and convertImageIfNeeded depend on
 * testMediaCodec having run first.
 */
package eu.ixvetix.streamer;

import android.hardware.Camera;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import eu.ixvetix.streamer.codec.VideoEncoder;
import eu.ixvetix.streamer.manager.CameraManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MCSTester {
    private final static String TAG = "MCS_Tester_Java";
    /**
     * FORMAT_UNKNOWN stays in colorFormat when the color test fails or when its U/V sums match
     * none of the four checked patterns.
     */
    public static final int FORMAT_UNKNOWN = -100;
    public static final int FORMAT_NV12 = 1;
    public static final int FORMAT_NV21 = 2;
    public static final int FORMAT_YV12 = 3;
    public static final int FORMAT_YUV420 = 4;

    /**
     * Written only by testColorFormat or when the settings file is loaded; testPlanePadding reads
     * it to pick the count it expects.
     */
    private static int colorFormat = FORMAT_UNKNOWN;
    /**
     * One FrameBuffer per tested width/height pair. It is null before testMediaCodec, so any
     * lookup before then throws a NullPointerException in getPerResolutionSettings.
     */
    private static List<FrameBuffer> perResolutionSettings;
    private static File SETTINGS_FILE;

    static {
        // The path is built by string concatenation on the external storage root; testMediaCodec
        // both reads and writes this file.
        SETTINGS_FILE = new File(Environment.getExternalStorageDirectory() + "/eu_ixvetix_android_rtmp.settings");
    }

    /**
     * Line padding is applied before plane padding, so the plane step receives the buffer that is
     * already line padded. perResolutionSettings must have been filled by testMediaCodec first,
     * because it is null until then.
     */
    public static byte[] convertImageIfNeeded(byte[] input, int width, int height) {
        // Both checks look up the same entry. If the resolution has no entry, neither branch runs
        // and the same array comes back unchanged.
        if (hasLinePadding(width, height)) {
            // This runs only when hasLinePadding found an entry, so the -1 "no entry" result never
            // reaches addLinePadding.
            int paddingSize = getLinePaddingSize(width, height);
            Log.d(TAG, String.format("adding line padding to image of size %d", input.length));
            input = FrameBuffer.addLinePadding(input, width, height, paddingSize);
        }
        if (hasPlanePadding(width, height)) {
            Log.d(TAG, String.format("adding plane padding to image of size %d", input.length));
            input = FrameBuffer.addPlanePadding(input);
        }
        return input;
    }

    static List<byte[]> doStreamerTest(String testName, FrameSource frameSource, int width, int height) {
        // Takes every frame from the source at once and runs the list-based overload on it.
        return doStreamerTest(testName, frameSource.getFrames(), width, height);
    }

    /**
     * Encodes all frames at width x height, then runs FfmpegNdk.testVideo with the frame count. A
     * negative code means failure and gives null; on success one buffer per input frame is read
     * back by index before cleanupAfterTest is called with the same count.
     */
    static List<byte[]> doStreamerTest(String testName, List<byte[]> inputLines, int width, int height) {
        List<byte[]> frameArrays;
        int testError;
        int i;
        frameArrays = new ArrayList<>();
        Log.e(TAG, "before enqueuTestimages");
        final VideoEncoder videoEncoder = new VideoEncoder(width, height);
        videoEncoder.encodeTestFrames(inputLines);
        Log.e(TAG, "after enqueuTestimages");
        // The native test is keyed only by the number of frames; the frames themselves reach it
        // through the earlier encodeTestFrames call.
        testError = FfmpegNdk.testVideo(inputLines.size());
        if (testError >= 0) {
            Log.d(TAG, String.format("%s: tester error code is OK", testName));
            i = 0;
            while (i < inputLines.size()) {
                // A 4:2:0 buffer holds the full luma plane plus half that again for chroma; at
                // 640x480 this is 307200 + 153600 = 460800 bytes.
                byte[] frame = new byte[(width * height) * 3 / 2];
                FfmpegNdk.getTestFrame(frame, i);
                frameArrays.add(frame);
                i++;
            }
            FfmpegNdk.cleanupAfterTest(inputLines.size());
        } else {
            Log.d(TAG, String.format("%s: Failed in streamer test: error code %d", testName, testError));
            // Every caller treats null as test failure and returns -1.
            frameArrays = null;
        }
        return frameArrays;
    }

    static int getColorFormat() {
        return colorFormat;
    }

    static int getLinePaddingSize(int width, int height) {
        FrameBuffer settings = getPerResolutionSettings(width, height);
        // Returns -1 when this resolution has no stored entry.
        return settings==null ? -1 : settings.linePaddingSize;
    }

    /**
     * Linear search on exact width and height. The first match wins, so a duplicate resolution
     * added later is never returned. Returns null when nothing matches.
     */
    static FrameBuffer getPerResolutionSettings(int width, int height) {
        for (FrameBuffer frameBuffer : perResolutionSettings) {
            if (frameBuffer.width == width && frameBuffer.height == height) {
                return frameBuffer;
            }
        }
        return null;
    }

    /**
     * Luma is all zero, and the chroma area is treated as two quarter-size planes: the first is
     * filled with fillValue and the second with zero. At 640x480, bytes 307200 to 383999 get
     * fillValue and bytes 384000 to 460799 get zero.
     */
    static byte[] getTestImage1(int width, int height, int fillValue) {
        byte[] testImage = new byte[((width * height) * 3) / 2];
        int yplane = width * height;
        Log.d(TAG, "setting up first frame (full blue YUV)");
        for (int i = 0; i < yplane; i++) {
            testImage[i] = (byte) 0;
        }
        // yplane / 4 is the size of one chroma plane, so each pass writes one byte into each
        // plane.
        for (int i2 = 0; i2 < yplane / 4; i2++) {
            testImage[i2 + yplane] = (byte) fillValue;
            testImage[(yplane / 4) + yplane + i2] = (byte) 0;
        }
        return testImage;
    }

    /**
     * Luma is all zero, and the chroma area is treated as interleaved pairs: each even offset
     * after the luma gets fillValue and each odd offset gets zero. yplane / 4 pairs fill exactly
     * the yplane / 2 chroma bytes.
     */
    static byte[] getTestImage2(int width, int height, int fillValue) {
        byte[] testImage = new byte[((width * height) * 3) / 2];
        int yplane = width * height;
        Log.d(TAG, "setting up second frame (full blue NV12)");
        for (int i = 0; i < yplane; i++) {
            testImage[i] = (byte) 0;
        }
        for (int i2 = 0; i2 < yplane / 4; i2++) {
            testImage[(i2 * 2) + yplane] = (byte) fillValue;
            testImage[((i2 * 2) + yplane) + 1] = (byte) 0;
        }
        return testImage;
    }

    static boolean hasLinePadding(int width, int height) {
        FrameBuffer settings = getPerResolutionSettings(width, height);
        // Returns false both when there is no entry and when the entry was never marked.
        return settings != null && settings.linePadded;
    }

    static boolean hasPlanePadding(int width, int height) {
        FrameBuffer settings = getPerResolutionSettings(width, height);
        return settings!=null && settings.planePadded;
    }

    /**
     * Runs the streamer test at a fixed 640x480 and reads U and V sums for frames 0 and 1 from
     * FfmpegNdk. If one frame's sums both fall in the middle range, the other frame's high/low
     * split picks the format. Returns 0 even when nothing matches, leaving colorFormat unchanged;
     * it returns -1 only when the streamer test fails.
     */
    static int testColorFormat() {
        if (doStreamerTest("color format test", new TestImageFrameSource(), 640, 480) == null) {
            return -1;
        }
        Log.d(TAG, "test finished succesfully");
        int testU0 = FfmpegNdk.getTestU(0);
        int testV0 = FfmpegNdk.getTestV(0);
        int testU1 = FfmpegNdk.getTestU(1);
        int testV1 = FfmpegNdk.getTestV(1);
        Log.d(TAG, String.format("u/v = %d/%d, %d/%d", testU0, testV0, testU1, testV1));
        // Example: U0 = V0 = 5000000 (mid range), U1 = 9500000 and V1 = 100000 gives NV12. Frame 1
        // is not mid range, so the block below leaves NV12 in place.
        if (testU0 > 4267200 && testU0 < 5486400 && testV0 > 4267200 && testV0 < 5486400) {
            if (testU1 > 9144000 && testV1 < 609600) {
                colorFormat = FORMAT_NV12;
            } else if (testU1 < 609600 && testV1 > 9144000) {
                colorFormat = FORMAT_NV21;
            }
        }
        // This block runs after the one above, so if both frames somehow met the mid-range test,
        // the planar result found here would overwrite the interleaved one.
        if (testU1 > 4267200 && testU1 < 5486400 && testV1 > 4267200 && testV1 < 5486400) {
            if (testU0 > 9144000 && testV0 < 609600) {
                colorFormat = FORMAT_YUV420;
            } else if (testU0 < 609600 && testV0 > 9144000) {
                colorFormat = FORMAT_YV12;
            }
        }
        return 0;
    }

    /**
     * Builds a two-level luma picture from a run-length encoded 640x480 pattern, scales it to
     * width x height with zeroed chroma, and encodes it as one frame. It then compares the
     * returned luma with the input. The result is stored in this resolution's FrameBuffer, which
     * must already exist in perResolutionSettings. Returns -1 only on streamer failure.
     */
    static int testLinePadding(int width, int height) {
        // -1 as a byte is 0xff; it is one of the two values the run symbol switches between.
        int xor = -1;
        Log.d(TAG, "testing line padding");
        byte[] input = new byte[((width * height) * 3) / 2];
        // Fixed-size luma bitmap that the scaling steps below sample from, whatever the target
        // resolution.
        byte[] pattern = new byte[(640 * 480)];
        byte[] decoded = Base64.decode("/9ABmQPmAZoDFgHPAZkDEgEDAs8BmgMSAQEDzwGaAxQDzwGaAxUB0AGaA+YBmgPmAZsDFQHPAZsDEwPOATYDAgUBAwECAgHSAg8BAgEBAs4BNRcBAgQBAQQBBQITpwISAgIBzwE0P6gCEAIDAc8BM0CoAg8C1AEzQKgCDwLUATNAqAINBAMCzwEzQKgCEwEBAc8BMkGpAhICzwExQ6kCEgPPAS5FqQITAs8BHQYICgI8qgISAs8BFwIMCAEGCjWqAg0DAgLPARMCEwIGAxMtqgIMCM8BDgEBAjgpqgIMBAEB0QENAz8kqgINAtQBDAFEIqoCEQPOAVQgqgIRAdEBBwEBAUofqgLjAQcCThyrAhIBzwEFAlIDAhWrAuIBBAJaE6wC4QEDAVwTqwLiAWABARGrAuQBZQyrAuMBaAMBBqwC4QFoAQUGqgLgAXEGqQLeAXUEqgLbAXkBqwLaAVsCHgKpAtkBfASnAtgBfwOmAtcBggEGoQLWAYMBCp0C1gGEAQucAtUBhwEJmgLVAYgBCpoC1AE9AR4CKgqaAtMBXgIqCpkC0wFeAg8BGgqZAtIBXwEtAgIEmwIOAcEBkwECmwLQAW4BIgEDApkCzwGRAQQBA5cC0AFiAS0KlwLPAWEEKQEBAwEGlwLOAWMDKgyXAs0BYwMDAScGAQWWAs0BVgIBCAEEAgIkAQIFAgaVAs0BQwQNES4CBAeTAs0BRAQBAQYVKgEKB5MCzAFHICgBCwc7AdYBzAFJICYCDAWSAswBTBABAgQIJgEMBpACzAExAw8VDggwB48CzAEwCQUCARUTBiQBCwePAssBKioYByABCwiOAsoBIwEBLB8FHwEMBAEDjgLJAR8uJQUrBAEDjQLIARwlNAYbAg0DAQM7As8ByAEaGEUGGQINCEABywHIARcUTQUZAg4JAwIDAoACxwEWDVcFFwMMCYsCxwETDlsFJQiLAsYBEg9eBCILigLGAQ4QYgUhDAQF/wHGAQ0PZgUfCosCxQELD2oFHQuKAsUBCRBsBR0KiwLEAQcQbwQdCgcDgQLDAQcPcgUdCQECAwGDAsMBBRB0BhwHjALCAQQQdgYbCIsCwQEED3kGGwg3CMsBvwEFD3sHBgEJAQkPBgEuAc0BvgEEEHwHBQUPCAEBiAK+AQMPfwUGBw4HiwK9AQERfwUGBw4IigLQAX8GBAkMCIoC0AGAAQUFCQsJigLNAYMBBAQLCwmJAs0BgwEEBAsLCYoCzAGEAQQEEQQKiQLKAYYBBgISAwqKAskBhwEFAh+KAscBAQGHAQUDHooCyQGHAQUEHooCyAGIAQUDHYsCyQGIAQQEHYoCywGGAQUDHYoCywGHASWJAssBhwEliQLMAYYBJYkCxwEBA4cBJogCywGIASWIAskBigEmhwLIAYwBJoYCyAGMASaGAsUBAgGNASaFAsQBAQGPASaFAsYBjwEmhQLEAZIBJYUCxQGRASWFAsYBkQEkhQLFAZIBJYQCxQGTASWDAsUBlAEjhALFAQIBkQEkgwLGAZMBJYICxgGUASSCAsQBlgElgQLEAZcBJIECxAGXASSBAsYBlQEkgQLGAZUBJYACwwEBApYBJf8BxQGXASX/AcQBmAEm/gG8AQEBAQQDApQBJv4BvQEBBQMClQEl/gG8AQIHAgGWAST+AcUBmQEk/gHDAZwBI/4BwwEEAZgBI/0BxAGcASL+AcEBnwEi/gHBAQcClwEh/gHDAQEHlgEh/gHIAQIBlgEh/gHIAZoBIP4BzAE2AQECWyH+Ac0BMRBUIP4BzQEuFFMeAQH+Ac4BKxZTHgEC/QHNASsVVh0BAv0BzQEqE1kg/QHOASgRXB4BAf0BzgEoDl8dAgH9Ac8BKwRmHQEB/QHRAZMBH/0BtgEDAQEXkgEf/QG2AQkTkwEe/QG0AQwCAg+RAR/9AbMBEg44AVke/QGyARMOMwIBA1ke/QGyARQNMgJgG/4BsQEWDDEDAgNcHPwBrwEZCjIJWhsBAfwBrgECDQkMMAoBAVgDARgBAfwBwAEGDC4KAgRVHf4BwAEBAQEPLgwCAlUd/gHAAQIQLRJVHP4BvQEKDCwVUhz+AbwBDwcqHU0c/gG8ARAGKiBLHP0BwAENBSkaAwdIHP0BwQENBCkXCAVIHP0BwAEPAykYCAdGGv4BvwEQAykSAgUGCUcY/gHBAQ4DKREDBQYISBj+AcEBAQEMAy0MBAYGBkoY/QHDAQwDLQwEBwUGShf+AcEBAQEMAy0LBQgDB0sX/QHBAQ4DLQsGEEwX/QG8ARIDLQ0GDk4W/QG7ARMDMAsFDU8W/QG6ARQDMgQKClUBARH9AbcBFwI1AmkT/QG1ARkBoQET/QG0ARoCoQEBAg/9AbIBCAETAqABAQQN/gGyAQcDEgKmAQv/AbIBBgQSAakBB4ECsAEHBREDnQEBDAWBAq8BBwYRAqwBAYQCrwEHBAEBEQKxA64BBwcRArEDrwEHBw8DsQOxAQUHDwOxA7IBBAgOA7EDtAEEBQ4EsQO1AQMFAwUHA7EDtwECDAMGsgPFAQEIsgPOAbIDzgGyA80BswPNAbMDzQGzA80BswPNAbMDzAG0A8wBtAPMAbQDzAG0A8wBtAPLAbUDywG1A8oBtgPLAbUDygHtAQEBAcYBygHsAQQBBcABygHsAQMCAwEBwAHJAe0BAwEGwAHIAeEBAQwDAgXAAcgB6QEBAQECBAIDBwK4AccB4wEBCAcBAQIBBwO3AcgB4QEBBgECBwsEtwHHAeIBAQkCAQQMA7cBxwHvAQQMArgBxgHwAQTGAcYB8AEExgHGAfABBMYBxgHwAQTGAcYB8AEExgHGAfABBMYBxQHxAQTGAcYB8AEExgHHAe8BBA4BtwHHAe8BBA4CtgHIAeIBAQUEAgQKCLQByAHiAQEFCgMDAgkBAbMByQEbBr4BBQILAgQCAwIFtAHLARsDAQG9AQUCBgEEAgQCAwIFtAHMAdwBBQYBAgQCBQEDAgYBAbEBzgHaAQUJBAEEAQEBDbEBzwHZAQUJBAIEAg6wAdIB1QEGCQQJDbAB0gHVAQYJBQgDAQcBAbAB0wHUAQYJBAkLAQGwAdQB0wEGCQQJDq8B1gHRAQcIBAkOrwHYAc8BBwgECQ6vAdgBzwEHCAQJDq8B2gHNAQcIBAkOrwHbAQECBgLBAQcIBAkOrwHQAQMNAwPAAQgIBAkPrgHPAQQTwAEJBwQJD64BzwEEFAIBAgG5AQkHBAkPrgHPAQMVAgS5AQkHBAkPrgHPAQQbuAEJBwQJD64BzgEGGrgBCgYECQ+uAc0BBxq4AQoGBAkPrgHNAQcauAEKBgQJD64BzAEJGbcBCwcDCQ+uAc0BCBm3AQsHAwkQrQHMAQsHAQ+IAQEuCwcDCRCtAcsBCxiIAQEuCwcECBCtAcsBChm3AQwGBAgRrAHKAQsYuAEMBgQIEK0BygEKGLkBDAYECBGsAckBCg8HA7kBDAYECBGsAckBBxHDAQ4FBAgPrgHIAQMBAhLEAQYDBQUECBCtAckBAw0CA5YBAS8FAwIBAwUECBCtAcoBAQ3MAQQBBQEDBQQIEK0ByAEBEKIBAQEhBw4EBAgQrQHIAQERnAEnCA4FAwcRrQHcAZcBKgUSAwQIEK0B3gERCXspBxIDAwYTrAHfAQ4NeQMKAQEBBAIJAwEGBQUICAEEBxKsAeMBBhUCAgEHaQMiBAUCDAwICgEGrAGLAmgCJAEGARAGAQMGAQERrAHtAQEBEAEBCmgCJQEWCggRrAHUAQUThwECJQEEARIGAgEIEawB0wEFEYoBAiUBBAESBwEBCBGsAdIBBRCMAQIkAgQBEgcBAQgLAQWsAdEBBBGNAQElAhgICAsBBawB0AEED48BAiUDFwgIEawBzwEEEI8BAiUCAwEVBwgRrAHNAQUNAQGRAQIlAwIBFQcIDAEErAHMAQUNAgGRAQEmAwIBFQcICwIDrQHNAQMNAwGRAQEmAxgHCQoCBKwBtQEBKZMBASYDGAcICwIErAG1AQEpkwEBJgMYBwgRrAHdAZUBASYDGQYIBQIKrAHcAQEBuwEDGQYIBQEGAgKtAdwBAQEFBLIBAxkGCA0BA6wB6QGwAQQYBwcFAQcBA6wB6wGGAQImAxkHBwUBBwEDrAHrAa8BAgEBFwcGBQMDAQIBA6wB7QGEAQInAgEBFwcGBgIDAgECA6sB7QGEAQImAwEBFwcGDgMCqwHtAYQBAScDAQEYBgYPAQOrAe0BhAEBJwMBARgGBgYBCAEDd0UB2wFcAScBJwMBARgGBgUDAwEDAQNZwgJXAycBJwMBARgGBgUJAQIBMgEB1wIBEFYEJwEnAwEBGAYFBwIDAwEEAQgDAYcBAgUCAwQDBd4BARBXAycCJgMaBgUBAQoBAwMBBWIBAQICDAEUARy6AQIgBBBXBCYBJwMaBwQBAQUBCAIDAgEBQwEGAwECAVW5AQMgBBBXASkCJgMaBwQDAQICBAICAgQBKAEOAQdpuQEEHwQOWAIpAyYCGwYEAwsCAggFFwEDCQEBAnm4AQQgAg5YAioDJQMbBgQGAwEIAawBugEDL1oBKgMlAxsGBA8BAa4BugEDLUwBEQEpEwICAQEBAgECBAECBBsGBQsEAa4BuwEDKzICGQERASopGAQFDwMCrwG8AQMoNAIXAwoBMSkUAgMJAgYBAwQBsQG8AQQnNQEPAQcEBgUxKAkCAQYDCgwCBAKxAbwBBCdEAwUGBAczJQcEBggRAgQCsgG8AQUmNgMFCwEJBAQ1JgUOFQMEAbMBvQEFIgEBNwQCFz0kAQEEChkEAgK0Ab4BBCE6AgQXPAkBHQsBGwUBAbUBvwEEIjUEBhc7CgIbJgi1Ab8BBR4BATQBAgMGFzoDAQQCAQIcJAi2Ab8BCRo2BwMZOQIBAQEEAgECGyUHtwEFAbkBDBU1DAEZOQIDAQEGARolCLcBBAIBAbcBDBY0JjkCAgkCGCYHuAHAAQwWNSM7AgEHAhkmCLgBwQEMFjEBAiI8AgEHARkmCLkBAQEsAZIBDBgDBCQGAiA9CgEYJwi5AS4BkgENFwIJIAcBHz4GBgEBFCgHvQG/AQwXAQwJAwMBDiY/BwQCAhIoCLoBAQINAQ8BoQEMJAcMAwIGI0MJAQECEygIugHDAQwjBw4BAwMkRA0BECoHvQEsAZUBDCMFEwIkRQ0CDioIuwELArcBDCQDFAIjRggBFCoIuwEKArkBCjwBIUkIARQqB7wBAgHDAQk8ASBKHCoIvAHGAQtbSgEBBgETKgi8AQIBBQILAbEBDVdNBwERKwe9AQEEAwILAQ0BBQGdAQ1UUBkqCMIBBAK8ARJOURgrCMABBAgHARkCmAEPTFMIAQ4sB78BBAIBAgECBQEDAQ0CFASMAQ9KVhYrCL4BAQEHBQQBBAECAQgBAQITAo8BEEZZFCwIwgEFBQUCAQISAQoCBQGPAQ9FWwIBAwELLQjBAQYGBQUNAggCAwMCAQ8BgQEORV0QLgjBAQIDAQYFBA4CAgEFAgECAQEBAZIBAQENDgI0WxIvCMABAwMBBQgBCAESAgMBkwEPDgQwXwMBDC4IvwEBBwQCDwMTAZcBDw4ELmEDAgsuCL8BAQcEAgEBDQMLAZ8BAgENDQUBAQEBJmQDAgovCL8BAwYBCwcCBAEGAwwCkQECAwsFAwMMI2YDAQMBBy8IvwEDBQIFBgEFAQUCFgEDAY0BAwILBBUfaAcBBjAIwAEEBAEGAQECAwQCBAEMAgECBgECAo0BBAEMAQEBFR1qAQIDAwUvCcEBAg4CBAMDAgEDAwMOBQEPAX0FAyEcbgQBBTAIwgEBAgIKAgYBAQMDAwMBAQIEAQoDAowBBQQfGHILMAjNAQEDAQcBAQMEBAQHAQEIAwGMAQcKFxR2AgEIMAjFAQEGAQIBCgMCBAEFAQYFAQMBAo8BCAcBAgsGAgEBFHcCAQcxCMUBAgUBEwkCBAUCAQQCBAEDAYUBCgsIGAEFegcwCcUBAQQCFwUBAQECAQMGAQYHAoQBESQCA3sGMQjJAQEBARMBAgcGAw0IAQkBehQBAh4BAn0GMQjUAQIIAQMDCwMCAQMBAgECEQIGAXMYHQIBfQYxCMQBAQMBFQMDAQkFBhEBgQEZG4EBAwECMQjbAQMBAg8CBwUBDAEGAngZGwQCfAQyCNkBAQMBCAESAQECBAIChwEaHAICfQIzCOEBAQkCCgIDAQkPAQ8BZhobBAJ9AjEJ6wECCgICAggQAXYaHAEEfQMwCcoBAQkCCQQYAgMCAgQBBwECBHUaIX4CMAnhAQIJAQgBBQIDAQEBAgQBAwEEBXUbHoEBAgYDJgnRAQEPARcBAgECAgMFAgYBAgEeAVgbHYMBAwMGJAndAQEhAQQGAgIBAQEKAXAbH4IBBgYEHwjdAQEJAQQBDAEGAwMCAQECAwEBAnobH4MBBAwEGgjXAQIDAgkBBwEIAgQBAgIGBQN8HB+EAQEQAhkIzQEBCQEKAQMBAwEDAgcCBQMBAQQBAgIBAwF8HCCXAQUTCM0BARQCCQEQAQEBCQECgAEcIJoBCQwI6gECGwECBQIBAwYBBwFpHCCbAQ4FCYcCAQIFAQEFBAIHAQIBZhwgpwEKAgTwAQEYAQMDAQEDDQICAmUdH6oBBQUE/QEDBgkDEAEBAWcdH7YBAsYBATYEBQYGAgQEARYCVx0euAEGAQH6AQEIAg0BAg0BCQFYHSG6AQT0AQITAgUBBwEBBQENAVYeIr0BBe0BAxMDAwIKBAICAQMBBgFVHiLCAQHtAQINAgQCBQMFAQEGAQYCAwRUHiHFAQLzAQEFAQQBBwIGFQFWHiHIAQL7AQIHAQUKAWIfIcoBAukBAQwBBQQGCgNhHyHMAQL8AQEHAgIBAgQBAQEWAUkeIs4BAgEC2gEBFgQKAQEBBgIBCwFWHiPRAQXtAQIIAQMDBgMCCANVHCbUAQTqAQIFAQECAwQEAgEBBAkBVBonBAHTAQHuAQEEAgQDAgUBBwJZGSkCAdcBAeMBAgUBAgUJBAIGAzUJGxcpAgHbAQLIAQIgAQIDAgIGAgEBAQMFBQEsEBcWKgIB3gEB4gEBCAIFBAICBAEEAQQMARoEARgSFC/gAQLfAQMFBAQFAQMCAQQEAiIpCxIx4wEC3QECBwEHAgIEAQIEAQIjMwERNOUBAtoBAgQCCQIBAQEDAQMBAgMiRjPpAQHeAQMNAwEDAQQBHiQBIQEBNesBAdkBAQMCAwIHAgQMARUoAyA37QEB2AEBAgEFAQcBCAcBEi0DHjvtAQHYAQEEAQgCBwcBEQ8BFgEIAhw97wEB1QEBDwEFGw8BDwECEBEBCD4BAu4BAuIBAgQZDwMQEw4CBQEBQAIB8QEB0wECCgEGBgEREQINAQEVDAIBRwEBAQHyAQHSAQEKAQYFAREcAgIEARUKTvQBAt4BAwMBAgEBDgEBCgEQAgEEARUKUPUBAtkBAQIDAgIEDRMBDhgJCAEeAir4AQHVAQIKAgECAQkTAg0WCgoBHQMq+gEB0wECCgIDAwEFFQEBAQsGAwYBAwspBCr8AQLQAQQNCCYBCQULKwMq/wED3wEHPiwEKYICAtUBAQgGGgEiLQUpBQH/AQLMAQMCAwIBAQoZASEuBSsCAYMCAskBFhQBBAEfDgIfBi6GAgHEAQECFBUCAgEBAh4NAwECHAYtiwICvgEYFgECAxYBBw4IGQcujQIBuwETAgMtAQMBCAMBCwMBBBgILZACArcBDAEJMwYDAwEIDRcHLpQCAq8BGDcBAQIBBQEIDhUIMZUCAakBGj0NDhYIMJkCAaUBBwIRMwEMChAVCC+dAgKfAQkCEUAJEhQIMQECmwIBmwEKAxAwAg4JERUJNJwCApcBBwgQLQUOCBIVCTSfAgGSAQkKDiwGDggTFQk0ogIBjQEMBwkBBioIDgkSFAo0WgHJAQGKAQwIDikJEQcSFQkvAQVZAssBAYUBBAQHCQ0pCRAIEhUJMAEEWALQAQGAAQUFBQoFAQcpBxEHFBUJNVgC0QECfQYGBAsEAQcmCREIFBUINqwCAnsGBQcKCicJEQgWEwkysgIBdwgGCAgLJQkRBQICFxMKMrICAXQJCAcHCyYIEQUHARQTCjIBAQMBoAMKBwgICiQJEgQdDwICCjSxAgFwCwgHCAokCBYDHAsCAQIDBAEDN7ACAW8MCAEBBgcJIwoWBBsKAgEEAgYBATWgAw4JBwcJIgkTAQICAQEcDAYCBAEBAQE3AgGuAgFrDgwGBgghChQFHgwGAQUBAQEBNQQBrgIBag8NBAYJIQkVBR8BAgQKAgY1AgEBAQMBrQIBZxEOAwYIIAoWAyYBCwIGPJYDEg8CBgggCBUBAgIhAQUBCwIGOQQBrgIBZAgDCA8DBQcgCBUFJgICAg86UAHjAQFhCgIJDwMEByEGFQcmAgIBEDkBAbQCAloOAwECBhEBBQUgBxYFPDsDAbICAlYPCwIYBB8IFwI+PgEBswIBVRALARgFHwVXAQE+twIDURABAQMCHgUeBkMBEi0BErkCAlELAQMhAQQEHQEBBEUBEiwCDAEDvAIBUAECCQEFHwIDAyADRgESLQEMAgICAboCAk4KBAEjAQMDIANaMgICAQIDA7wCAk0IAgECAicDaQETMQMEBAO9AgFMCQYBIgIDAiABXScCAgEMkAMEAQUqAQMCagETJgMMAQEBAsMCAUkLAQEoAQMCagEUJgIRxAIBRwUBAQIDKgEDAWsBFCcBAwIKxwIBRAYGASsBAwGAASEBAwEBAQEFCccCAkIHBgEqAhsBaSQEAgMFAQTHAgFBCTADhAEkBQECAwEGyQIBPgswBIQBGwEIBgzIAgE+CgYBKgSEARcDAQELAwvKAgE7DDEDhQETCRbNAgE6DTEDhgERChbOAgE4DjEDFQMBAWwQBgMBGM0CATcPMQMVBG4PAwEDAgIXAQHMAgE1CAEHMQMVA1gBFg4EAgEDAxZDAYsCATIKAwI0AhMEWgEXDAUfQQOMAgEvCwQEMQMTBHILBgMCGkADjQIBLgwEAgEBMgIRBnMKBgMCGkABkAIBLAwIATEDEQV0DAQBBAEBGs8CASsLCgExAhEGdQsDAwEDARrQAgEpCwsBMQIRBXcMAQQBAQIaBwHJAgEmCgECCAMxAxAFOwE8EgEeBAbFAgIkBwYBCQEzAhAEejECBcgCAiIJQwIQBG8CCjYKAR0CoAIBIQpCAw4FcQEKNyYEnwIBHwtDAw4FbgINNiQFoQIBHQtFAQ8EOgEBAy0BAwEONgYBHASiAgIbC0YBDgU9AS4BFDYCBMICARkMRgINBW4DEgEBMwIEwwIBFw5FAgsGPwEoAQwBEToFAbwCARUORgIKB2gBDAESOAYBvAICEhFFAgkHPQIrAQcBAQMSAwEzBAW8AgEREkUCCQY+AjMBAgEUNQUBAQO8AgEQEkYCCQY/ASwBBgIYMwMBAQgBAbgCAQ0WRAMHBj8BLgEFAhk/uwIBDBVFAgcGPwUrAQYCGj66AgEMEQEDRQMECD4FLQIEAw0BDDuUAQKnAQELDgMERQMEBz8ELgIFAwsCAwIJOJQBArQBDgEHRAIGBj8FLQIEBAwBBAELMpkBAakBAQo=", 0);
        // The first decoded byte is the starting symbol; the bytes after it are only run lengths.
        byte symbol = decoded[0];
        int o = 0;
        int i = 0;
        // run-length decoding: lengths are varints, runs alternate between 0xff and 0
        while (i < decoded.length - 1) {
            int runLength = 0;
            int j = 0;
            while (true) {
                i++;
                // Seven bits are added per byte, lowest group first, and a set high bit means
                // another byte follows. For example, 0x96 0x01 gives 0x16 | (1 << 7) = 150.
                runLength |= (decoded[i] & Byte.MAX_VALUE) << j;
                j += 7;
                if ((decoded[i] & 128) == 0) {
                    break;
                }
            }
            // The runs together must fit in 640 * 480 bytes; a longer total would throw
            // ArrayIndexOutOfBoundsException here.
            for (int l = 0; l < runLength; l++) {
                pattern[o + l] = (byte) symbol;
            }
            o += runLength;
            int k;
            // A byte -1 compares equal to the int -1, so each run switches the symbol between 0xff
            // and 0.
            if (symbol == xor) {
                k = 0;
            } else {
                k = -1;
            }
            symbol = (byte) k;
        }
        int framesize = width * height;
        int y;
        // Frames at least 640x480 use nearest-neighbour sampling. For 1280x720, y = 719 gives oy =
        // 719 * 480 / 720 = 479 and x = 1279 gives ox = 639, so reads stay inside the pattern.
        if (width >= 640 && height >= 480) {
            for (y = 0; y < height; y++) {
                int oy = (y * 480) / height;
                for (int x = 0; x < width; x++) {
                    int ox = (x * 640) / width;
                    input[(y * width) + x] = (byte) pattern[((oy * 640) + ox)];
                }
            }
        } else {
            // Smaller frames combine a 2x2 block of the pattern. The last row and column are
            // skipped, so the +1 neighbours stay in range, and those pixels keep the 0 they were
            // allocated with.
            for (y = 0; y < height - 1; y++) {
                int xsum;
                int oy = (y * 480) / height;
                for (int x = 0; x < width - 1; x++) {
                    int ox = (x * 640) / width;
                    xsum = (((pattern[(((oy * 640) + ox))] & 0xff) + (pattern[((((oy + 1) * 640) + ox))] & 0xff)) + (pattern[(((oy * 640) + ox)) + 1] & 0xff)) + (pattern[((((oy + 1) * 640) + ox)) + 1] & 0xff);
                    // Each pattern byte is 0 or 255, so a sum over 500 needs at least two bright
                    // pixels out of four (510).
                    input[(y * width) + x] = (byte) (xsum > 500 ? 255 : 0);
                }
            }
        }
        // Sets all framesize / 2 chroma bytes to 0, so only luma carries the pattern.
        for (y = 0; y < framesize / 2; y++) {
            input[framesize + y] = 0;
        }
        List<byte[]> frames = new ArrayList<>();
        frames.add(input);
        Log.d(TAG, String.format("starting test: %dx%d", width, height));
        List<byte[]> output = doStreamerTest("line padding test", frames, width, height);
        if (output == null) {
            return -1;
        }

        Log.d(TAG, "test returned succesfully");
        byte[] testframe = output.get(0);
        int inputOffset = 0;
        int totaldiff = 0;
        int size = width * height;
        Log.d(TAG, "calculating difference between input and output image");
        // Only the luma plane is compared, as a sum of absolute byte differences.
        for (int i2 = 0; i2 < size; i2++) {
            totaldiff += Math.abs((input[i2] & 0xff) - (testframe[i2] & 0xff));
        }
        Log.d(TAG, String.format("difference is %d", totaldiff));
        // This allows an average of 8 per pixel; at 640x480 the limit is 2457600.
        int maxDifference = size * 8;
        if (totaldiff > maxDifference) {
            FrameBuffer buf = getPerResolutionSettings(width, height);
            // The loop never breaks, so when several candidates pass, the last one is kept. If
            // both 32 and 64 pass, 64 is stored.
            int[] linePaddings = new int[]{16, 32, 48, 64, 96};
            Log.d(TAG, String.format("%dx%d: difference is over threshold (%s), doing more checks", width, height, maxDifference));
            for (int check : linePaddings) {
                totaldiff = 0;
                inputOffset = 0;
                // This re-compares the planes assuming each input row sits `check` bytes further
                // on per row already passed. With check = 16, output row 2 is compared against
                // input starting at 2 * width + 32. Past the end of the input, which small sizes
                // reach, the encoder would read zeros like the input's chroma.
                for (int i3 = 0; i3 < size; i3++) {
                    int in = inputOffset + i3 < input.length ? input[(inputOffset) + i3] & 0xff : 0;
                    totaldiff += Math.abs(in - (testframe[i3] & 0xff));
                    // At the last byte of each output row the input offset grows by check, so row
                    // r is compared starting at r * (width + check).
                    if (i3 % width == width - 1) {
                        inputOffset += check;
                    }
                }
                Log.d(TAG, String.format("%dx%d: difference with padding %d is %d", width, height, check, totaldiff));
                if (totaldiff < maxDifference) {
                    Log.d(TAG, String.format("%dx%d: second difference confirms line padding of %d", width, height, check));
                    buf.linePadded = true;
                    buf.linePaddingSize = check;
                }
            }
            // Both branches return 0; the outcome is carried only by buf.linePadded and
            // buf.linePaddingSize.
            if (buf.linePadded) {
                return 0;
            }
            Log.d(TAG, String.format("Couldn't find a matching line padding for %dx%d", width, height));
            return 0;
        }

        Log.d(TAG, String.format("difference give high probability there is no line padding on %dx%d", width, height));
        return 0;
    }

    /**
     * Loads saved results if the file exists, otherwise runs the tests and writes the file.
     * Returns -1 when reading or parsing fails (the file is deleted) or when a test throws;
     * otherwise returns 0.
     */
    static int testMediaCodec(boolean cameraFacing, CameraManager cameraManager) {
        int i;
        if (SETTINGS_FILE.exists()) {
            try {
                Log.d(TAG, "Loading codec information from settings file");
                FileInputStream reader = new FileInputStream(SETTINGS_FILE);
                // The buffer is sized from available() and filled by one read call.
                byte[] buffer = new byte[reader.available()];
                reader.read(buffer);
                reader.close();
                String jsonData = new String(buffer);
                Log.d(TAG, String.format("The following json was read from [%s]: \n%s\n", SETTINGS_FILE.getAbsolutePath(), jsonData));
                JSONObject json = new JSONObject(jsonData);
                int storedVersion = json.getInt("apiVersionUsed");
                // Only a stored API level lower than the current one forces a rerun; an equal or
                // higher stored level is accepted. The file is deleted first so the recursive call
                // takes the testing path.
                if (storedVersion < Build.VERSION.SDK_INT) {
                    Log.d(TAG, String.format("Settings file has an older api version (%d in file, %d current), redoing tests...", storedVersion, Build.VERSION.SDK_INT));
                    SETTINGS_FILE.delete();
                    return testMediaCodec(cameraFacing, cameraManager);
                }
                colorFormat = json.getInt("colorFormat");
                // A fresh list replaces any earlier one, so reloading never mixes old and new
                // entries.
                perResolutionSettings = new ArrayList<>();
                JSONArray jsonArray = json.getJSONArray("perResolutionSettings");
                for (i = 0; i < jsonArray.length(); i++) {
                    JSONObject settings = jsonArray.getJSONObject(i);
                    FrameBuffer frameBuffer = new FrameBuffer();
                    frameBuffer.width = settings.getInt("width");
                    frameBuffer.height = settings.getInt("height");
                    frameBuffer.linePadded = settings.getBoolean("hasLinePadding");
                    frameBuffer.linePaddingSize = settings.getInt("linePaddingSize");
                    frameBuffer.planePadded = settings.getBoolean("hasPlanePadding");
                    perResolutionSettings.add(frameBuffer);
                }
            } catch (Exception e) {
                Log.d(TAG, "failed reading json with settings", e);
                SETTINGS_FILE.delete();
                return -1;
            }
            return 0;
        }
        // If a test throws partway, the list keeps the entries added so far, but the file is not
        // written.
        try {
            perResolutionSettings = new ArrayList<>();
            Iterator<Camera.Size> it = cameraManager.getResolutions(cameraFacing).iterator();
            while (it.hasNext()) {
                Camera.Size size = it.next();
                Log.d(TAG, String.format("testing encoder for resolution %dx%d", size.width, size.height));

                FrameBuffer frameBuffer = new FrameBuffer();
                frameBuffer.width = size.width;
                frameBuffer.height = size.height;
                // The entry is added before testLinePadding because that test looks it up and
                // writes its result into it.
                perResolutionSettings.add(frameBuffer);
                testLinePadding(size.width, size.height);
            }
            // Runs after every line test and before any plane test, because testPlanePadding's
            // expected count depends on colorFormat. Return codes of the individual tests are
            // ignored, so a failed test leaves that entry at its defaults.
            testColorFormat();
            for (FrameBuffer entry : perResolutionSettings) {
                testPlanePadding(entry.width, entry.height);
            }
        } catch (Exception e2) {
            Log.d(TAG, "failed during tests", e2);
            return -1;
        }

        // write to settings file:
        Log.d(TAG, "saving test results to settings file");
        JSONObject json = new JSONObject();
        try {
            // Stored so that a later load can compare it with the running API level and rerun the
            // tests after an upgrade.
            json.put("apiVersionUsed", Build.VERSION.SDK_INT);
            json.put("colorFormat", colorFormat);
            JSONArray jsonArray = new JSONArray();
            Iterator<FrameBuffer> it = perResolutionSettings.iterator();
            while (it.hasNext()) {
                FrameBuffer buf = it.next();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("width", buf.width);
                jsonObject.put("height", buf.height);
                jsonObject.put("hasLinePadding", buf.linePadded);
                jsonObject.put("linePaddingSize", buf.linePaddingSize);
                jsonObject.put("hasPlanePadding", buf.planePadded);
                jsonArray.put(jsonObject);
            }
            json.put("perResolutionSettings", jsonArray);
            FileOutputStream output = new FileOutputStream(SETTINGS_FILE);
            // toString(4) indents with four spaces; the same text is logged and then written using
            // the platform default charset.
            Log.d(TAG, String.format("writing to file [%s] the following json \n%s\n", SETTINGS_FILE.getAbsolutePath(), json.toString(4)));
            output.write(json.toString(4).getBytes());
            output.close();
        } catch (JSONException e) {
            Log.d(TAG, "Failed creating json to save settings", e);
        } catch (Exception e) {
            Log.d(TAG, "Failed creating settings file", e);
        }
        // Returns 0 even if building or writing the file failed, since those errors are only
        // logged; the results in memory are still usable.
        return 0;
    }

    /**
     * Encodes one PatternFrameSource frame and counts bytes over 100 in the chroma area of the
     * returned frame. A count other than the one expected for colorFormat marks plane padding.
     * Returns -1 only on streamer failure, otherwise 0.
     */
    static int testPlanePadding(int width, int height) {
        int i;
        int result = 0;
        int size = width * height;
        Log.d(TAG, String.format("doing plane padding test: %dx%d value=%d", width, height, 127));
        List<byte[]> output = doStreamerTest("plane padding test", new PatternFrameSource(size), width, height);
        if (output == null) {
            Log.d(TAG, "test failed");
            return -1;
        }

        Log.d(TAG, "test completed succesfully - checking results");
        byte[] testFrame = output.get(0);
        int counts = 0;
        // size / 2 is the whole chroma area of a 4:2:0 frame, so every chroma byte returned is
        // checked.
        for (int i2 = 0; i2 < size / 2; i2++) {
            if ((testFrame[(size + i2)] & 0xff) > 100) {
                counts++;
            }
        }
        // Planar formats expect 1024 bytes over the threshold, and any other value of colorFormat,
        // including FORMAT_UNKNOWN, expects 2048.
        if (colorFormat == FORMAT_YUV420 || colorFormat == FORMAT_YV12) {
            i = 1024;
        } else {
            i = 2048;
        }
        if (counts != i) {
            Log.d(TAG, String.format("count of values over threshold is %d which means there is a plane padding", counts));
            // The lookup must find an entry; testMediaCodec calls this only for resolutions
            // already in the list. Only true is ever written here, so a flag loaded or set earlier
            // is never cleared.
            getPerResolutionSettings(width, height).planePadded = true;
        } else {
            Log.d(TAG, String.format("count of values is %d which disproves that the encoder has a plane padding", counts));
        }
        return result;
    }
}

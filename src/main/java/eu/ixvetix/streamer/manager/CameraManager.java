/*
 * Holds at most one open android.hardware.Camera at a time and records its facing, along with the
 * flash and stabilization choices, so these can be reapplied whenever a camera is reopened.
 * aquireCamera opens a camera and releaseCamera closes it. createCameraParameters configures it
 * from an RtmpStreamer's orientation, size and encoder format, and tells the streamer which
 * preview format and conversion mode were picked. flipCamera and getResolutions chain these steps
 * to switch facing. Preview start, stop and callback calls do nothing while no camera is held, but
 * the flash and stabilization toggles read the held camera's parameters and so need one.
 */
package eu.ixvetix.streamer.manager;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;

import eu.ixvetix.streamer.CameraPreview;
import eu.ixvetix.streamer.MCSTester;
import eu.ixvetix.streamer.RtmpStreamer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class manages a common Camera object located in the device's front/back.
 */
public class CameraManager {

    /**
     * The single open camera, or null when none is held; aquireCamera and flipCamera set it and
     * releaseCamera clears it.
     */
    private Camera camera;

    // current camera configuration
    private boolean frontCamera = true;
    /**
     * These choices outlive any one camera: the toggles record them even without hardware support,
     * and createCameraParameters reapplies them to each newly configured camera.
     */
    private boolean flashEnabled = false;
    private boolean stabilizationEnabled = false;

    /**
     * Linear search of the supported focus modes for continuous-video; returns false when that
     * mode is not listed.
     */
    private static boolean supportsContinuousFocus(Camera.Parameters cameraParameters) {
        Iterator<String> iterator = cameraParameters.getSupportedFocusModes().iterator();
        while (iterator.hasNext()) {
            String str = iterator.next();
            if (str.equals("continuous-video")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing when no camera is held, as do setPreviewCallback and cameraPreview.
     */
    public final void stopPreview() {
        if (camera != null) {
            camera.stopPreview();
        }
    }

    public final void setPreviewCallback(Camera.PreviewCallback callback) {
        if (camera != null) {
            camera.setPreviewCallback(callback);
        }
    }

    /**
     * Reads fresh parameters from the held camera, so a camera must be held when this is called.
     */
    private boolean isStabilizationSupported() {
        boolean res = false;
        Camera.Parameters parameters = camera.getParameters();
        Log.e("Stabilization", "" + parameters.isVideoSnapshotSupported());
        if (parameters.isVideoStabilizationSupported()) {
            res = true;
        }
        return res;
    }

    /**
     * Returns true only when torch is among the supported flash modes. Each visited mode sets res
     * to true, but running off the end of the list resets it to false, so only the break on torch
     * keeps it. For example, off, auto gives false while off, torch gives true; a null or empty
     * list also gives false.
     */
    private boolean hasFlash() {
        boolean res = false;
        Camera.Parameters parameters = camera.getParameters();
        List<String> flashModes = parameters.getSupportedFlashModes();
        if (flashModes != null) {
            Iterator<String> iterator = flashModes.iterator();
            do {
                if (!iterator.hasNext()) {
                    res = false;
                    break;
                }
                String flash = iterator.next();
                res = true;
                if("torch".equals(flash)) {
                   break;
                }
            } while(true);
        }
        return res;
    }

    /**
     * Aquires a global {@link android.hardware.Camera} object.
     * @param frontCamera: true for active camera to be the front one, false for active camera to be the rear one
     * @return the acquired camera
     * @throws RuntimeException if the frontCamera flag was set to true and the front camera could not be found
     */
    public synchronized Camera aquireCamera(boolean frontCamera) {
        boolean found = false;
        // A camera that is already held is returned unchanged whatever facing is asked for, and
        // frontCamera keeps its old value.
        if (camera == null) {
            this.frontCamera = frontCamera;
            if (frontCamera) {
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                int cameraIndex = 0;

                // Scans camera ids from 0 upward; with no front-facing id the loop ends with found
                // still false.
                while (cameraIndex < Camera.getNumberOfCameras()) {
                    Camera.getCameraInfo(cameraIndex, cameraInfo);
                    // the first front-facing camera found is used
                    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        camera = Camera.open(cameraIndex);
                        found = true;
                        break;
                    } else {
                        cameraIndex++;
                    }
                }
                if (!found) {
                    throw new RuntimeException("Device doesn't have a front camera");
                }
            } else {
                // Camera.open() without an id opens the first back-facing camera.
                camera = Camera.open();
            }
        }
        return camera;
    }

    /**
     * Starts the preview picture from the camera on the screen.
     */
    public void cameraPreview() {
        if (camera != null) {
            camera.startPreview();
        }
    }

    /**
     * Sets the camera parameters.
     * @param rtmpStreamer: the camera manager should be aware of the streamer.
     */
    public void createCameraParameters(RtmpStreamer rtmpStreamer) {
        if (camera == null) {
            // Reopens with the last recorded facing, so this can throw when that facing is front
            // and the device has no front camera.
            aquireCamera(frontCamera);
        }

        // Orientation is applied before the preview-size check, so it is set even when everything
        // below is skipped.
        camera.setDisplayOrientation(rtmpStreamer.getDisplayOrientation());

        Camera.Parameters cameraParameters = camera.getParameters();
        // With no current preview size, none of the settings below are made, including the
        // streamer's camera format and conversion mode.
        if (cameraParameters.getPreviewSize() != null) {
            cameraParameters.setPreviewSize(rtmpStreamer.getImageWidth(), rtmpStreamer.getImageHeight());
            Log.d("CameraManager", "width: " + rtmpStreamer.getImageWidth() + ", height: " + rtmpStreamer.getImageHeight());
            cameraParameters.setRecordingHint(true);

            if (supportsContinuousFocus(cameraParameters)) {
                cameraParameters.setFocusMode("continuous-video");
            }

            // Flash mode is touched only on cameras offering torch, and follows the recorded
            // flashEnabled choice.
            if (hasFlash()) {
                if (flashEnabled) {
                    cameraParameters.setFlashMode("torch");
                } else {
                    cameraParameters.setFlashMode("off");
                }
            }

            // Stabilization likewise follows stabilizationEnabled, and only on cameras that report
            // support for it.
            if (isStabilizationSupported()) {
                if (stabilizationEnabled) {
                    cameraParameters.setVideoStabilization(true);
                } else {
                    cameraParameters.setVideoStabilization(false);
                }
            }

            // Only these three preview formats are tracked; any other id is just logged below.
            boolean hasNv21 = false;
            boolean hasNv16 = false;
            boolean hasYv12 = false;
            List<Integer> previewFormats = cameraParameters.getSupportedPreviewFormats();
            for (Integer previewFormat : previewFormats) {
                int formatId = previewFormat;
                if (formatId == ImageFormat.YV12) {
                    Log.d("CameraManager", String.format("camera supports YV12 (format %d)", formatId));
                    hasYv12 = true;
                } else if (formatId == ImageFormat.NV16) {
                    Log.d("CameraManager", String.format("camera supports NV16 (format %d)", formatId));
                    hasNv16 = true;
                } else if (formatId == ImageFormat.NV21) {
                    Log.d("CameraManager", String.format("camera supports NV21 (format %d)", formatId));
                    hasNv21 = true;
                }

                Log.d("CameraManager", String.format("Have format with id %d", formatId));
            }

            // pick a preview format matching the encoder, or one that can be converted
            if (RtmpStreamer.getMediaCodecFormat() == MCSTester.FORMAT_NV21 && hasNv21) {
                Log.d("CameraManager", "encoder has nv21 format and camera supports nv21, no conversion necessary");
                cameraParameters.setPreviewFormat(ImageFormat.NV21);
                rtmpStreamer.setConversionMode(0);
            } else if (RtmpStreamer.getMediaCodecFormat() == MCSTester.FORMAT_YV12 && hasYv12) {
                Log.d("CameraManager", "encoder has yv12 format and camera supports yv12, no conversion necessary");
                cameraParameters.setPreviewFormat(ImageFormat.YV12);
                rtmpStreamer.setConversionMode(0);
            } else if (RtmpStreamer.getMediaCodecFormat() == MCSTester.FORMAT_NV12 && hasNv21) {
                Log.d("CameraManager", "encoder has nv12 format and camera supports nv21, using nv21 to nv12 conversion");
                cameraParameters.setPreviewFormat(ImageFormat.NV21);
                rtmpStreamer.setConversionMode(1);
            } else if (RtmpStreamer.getMediaCodecFormat() == MCSTester.FORMAT_NV12 && hasYv12) {
                Log.d("CameraManager", "encoder has nv12 format and camera supports yv12, using yv12 to nv12 conversion");
                cameraParameters.setPreviewFormat(ImageFormat.YV12);
                rtmpStreamer.setConversionMode(3);
            } else if (RtmpStreamer.getMediaCodecFormat() == MCSTester.FORMAT_NV21 && hasYv12) {
                Log.d("CameraManager", "encoder has nv21 format and camera supports yv12, using yv12 to nv21 conversion");
                cameraParameters.setPreviewFormat(ImageFormat.YV12);
                rtmpStreamer.setConversionMode(2);
            // NV16 is 4:2:2, which no conversion here turns into 4:2:0, so it is taken
            // only when the camera lists neither NV21 nor YV12
            } else if (RtmpStreamer.getMediaCodecFormat() == MCSTester.FORMAT_NV12 && hasNv16) {
                Log.d("CameraManager", "encoder has nv12 format and camera supports nv12, no conversion necessary");
                cameraParameters.setPreviewFormat(ImageFormat.NV16);
                rtmpStreamer.setConversionMode(0);
            } else if (RtmpStreamer.getMediaCodecFormat() == MCSTester.FORMAT_NV21 && hasNv16) {
                Log.d("CameraManager", "encoder has nv21 format and camera supports nv12, using nv12 to nv21 conversion");
                cameraParameters.setPreviewFormat(ImageFormat.NV16);
                // Mode 1 is the same value the NV21-to-NV12 branch sets, here paired with an NV16
                // source.
                rtmpStreamer.setConversionMode(1);
            }
            // If no branch matched, the preview format and conversion mode stay as they were, and
            // the streamer is told the camera's current format.
            rtmpStreamer.setCameraFormat(cameraParameters.getPreviewFormat());
            Log.d("CameraManager", String.format("Camera parameters: %dx%d at %d fps",
                    rtmpStreamer.getImageWidth(), rtmpStreamer.getImageHeight(), rtmpStreamer.getFrameRate()));
            Log.d("CameraManager", String.format("Preview format id: %d", cameraParameters.getPreviewFormat()));

            // None of the changes above reach the camera until this call; getParameters returns a
            // copy.
            camera.setParameters(cameraParameters);

            Log.d("CameraManager", String.format("Camera parameters: %dx%d at %d fps", rtmpStreamer.getImageWidth(),
                    rtmpStreamer.getImageHeight(), rtmpStreamer.getFrameRate()));
        }
    }

    /**
     * flashEnabled is recorded even without torch support so a later createCameraParameters keeps
     * it; hasFlash reads the held camera, so one must be held.
     */
    public void flashOff() {
        flashEnabled = false;
        if (hasFlash()) {
            Camera.Parameters cameraParameters = camera.getParameters();
            cameraParameters.setFlashMode("off");
            camera.setParameters(cameraParameters);
        }
    }

    /**
     * Counterpart of flashOff that switches the torch on, with the same need for a held camera.
     */
    public void flashOn() {
        flashEnabled = true;
        if (hasFlash()) {
            Camera.Parameters cameraParameters = camera.getParameters();
            cameraParameters.setFlashMode("torch");
            camera.setParameters(cameraParameters);
        }
    }

    /**
     * Switches between the first front-facing camera and the default back camera and restarts the
     * preview on the given surface; on a device without a front camera nothing changes.
     */
    public void flipCamera(CameraPreview cameraPreview) {
        try {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            int i = 0;
            int frontCameraIndex = -1;
            while (i < Camera.getNumberOfCameras()) {
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    frontCameraIndex = i;
                    break;
                } else {
                    i++;
                }
            }

            if (frontCameraIndex >= 0) {
                releaseCamera();
                // Opens whichever facing is not current: Camera.open() for the back one when the
                // front was active, otherwise the front id found above.
                if (frontCamera) {
                    camera = Camera.open();
                } else {
                    camera = Camera.open(frontCameraIndex);
                }

                // The flag is flipped so later aquireCamera, createCameraParameters and
                // getResolutions calls act on the new facing.
                frontCamera = !frontCamera;
                // Parameters, preview surface and the streamer singleton as frame callback are all
                // set before startPreview, so the first frames already use the chosen settings.
                createCameraParameters(RtmpStreamer.getInstance());
                camera.setPreviewDisplay(cameraPreview.getHolder());
                camera.setPreviewCallback(RtmpStreamer.getInstance());
                camera.startPreview();
            }
        } catch (Throwable throwable) {
            // Checked exceptions, such as an IOException from setPreviewDisplay, leave this method
            // undeclared through sneakyThrow.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Returns the held camera or null; it is synchronized like aquireCamera.
     */
    synchronized public Camera getCamera() {
        return camera;
    }

    /**
     * Returns the supported camera frame sizes.
     * @param frontCamera: true to query the front camera, false to query the rear one
     * @return the supported preview sizes of at least 320x240
     */
    public List<Camera.Size> getResolutions(boolean frontCamera) {
        // A held camera of the other facing is swapped for the requested one, and back afterwards.
        boolean otherHeld = camera != null && this.frontCamera != frontCamera;
        if (otherHeld) {
            releaseCamera();
        }
        // When no camera was held, the one opened here stays held after returning; when the
        // requested facing was already held, that camera is reused.
        aquireCamera(frontCamera);
        ArrayList<Camera.Size> supportedResolutions = new ArrayList<>();
        Camera.Parameters cameraParameters = camera.getParameters();
        List<Camera.Size> previewSizes = cameraParameters.getSupportedPreviewSizes();
        for(int i = 0; i < previewSizes.size(); i++) {
            Camera.Size size = previewSizes.get(i);
            // Sizes under 320 wide or 240 high are dropped, so 176x144 is excluded while 320x240
            // is kept.
            if(size.width >= 320 && size.height >= 240) {
               supportedResolutions.add(size);
            }
        }
        if (otherHeld) {
            releaseCamera();
            // frontCamera is the parameter here, so !frontCamera reopens the facing that was held
            // before.
            aquireCamera(!frontCamera);
        }
        return supportedResolutions;
    }

    /**
     * Releases the camera.
     */
    public void releaseCamera() {
        // Preview is stopped and the callback cleared before release so no frame reaches the
        // callback from a released camera; nulling the field lets aquireCamera open a new one.
        if (camera != null) {
            Log.d("CameraManager", "releasing camera");
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
            Log.d("CameraManager", "done releasing camera");
        }
    }

    /**
     * As with flash, the choice is recorded first so createCameraParameters keeps it, and a held
     * camera is required.
     */
    public void videoStabilizationOff() {
        stabilizationEnabled = false;
        if (isStabilizationSupported()) {
            Camera.Parameters cameraParameters = camera.getParameters();
            cameraParameters.setVideoStabilization(false);
            camera.setParameters(cameraParameters);
        }
    }

    /**
     * Counterpart of videoStabilizationOff that turns stabilization on, under the same conditions.
     */
    public void videoStabilizationOn() {
        stabilizationEnabled = true;
        if (isStabilizationSupported()) {
            Camera.Parameters cameraParameters = camera.getParameters();
            cameraParameters.setVideoStabilization(true);
            camera.setParameters(cameraParameters);
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, and T is inferred as RuntimeException at the call
        // site, so no throws clause is demanded. The method never returns; its RuntimeException
        // return type only lets callers write throw.
        throw (T) thrown;
    }
}

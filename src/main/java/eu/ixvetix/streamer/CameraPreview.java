/*
 * Shows the camera preview on a surface and turns touches into camera control: a two-finger pinch
 * steps the zoom, and a single tap sets a focus area and starts autofocus. Surface callbacks
 * attach the preview to this view's holder and start or stop it through the camera manager. The
 * drawingRect flag and the rectangle bounds are read by onDraw, and while the flag is set new taps
 * are ignored. The pinch code keeps the last finger spacing in initialDist between events.
 */
package eu.ixvetix.streamer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import eu.ixvetix.streamer.manager.CameraManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** A basic Camera preview class */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private SurfaceHolder mHolder;
    private CameraManager cameraManager;
    private static final String TAG = "CameraPreview";
    boolean drawingRect = false;
    private float initialDist = 0;
    private boolean actionPinch = false;
    private RtmpStreamer streamer;
    private Paint paint;

    public CameraPreview(Context context, CameraManager initializedCameraManager) {
        super(context);
        cameraManager = initializedCameraManager;
        streamer = RtmpStreamer.getInstance();

        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        mHolder = getHolder();

        // Camera parameters are created from the shared streamer before the surface callback is
        // registered, so they exist before the first surfaceCreated.
        cameraManager.createCameraParameters(streamer);
        mHolder.addCallback(this);

        // A SurfaceView skips onDraw unless this is cleared, and the focus rectangle could not be
        // drawn without it.
        setWillNotDraw(false);
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(4);
        paint.setStyle(Paint.Style.STROKE);
    }

    /**
     * With x at the middle of a 1080-pixel-wide view, 540/1080*2000-1000 gives 0, validate(0, 300)
     * gives -150, and the area spans -150..150, so it is centred on the tap.
     */
    private Rect calculateTapArea(float x, float y, float coefficient) {
        int areaSize = (int) (300 * coefficient);

        // map view coordinates to the camera's -1000..1000 area space
        int left = validate((int)((x / this.getWidth() * 2000) - 1000), areaSize);
        int top = validate((int)((y / this.getHeight() * 2000) - 1000), areaSize);

        RectF rectF = new RectF(left, top, left + areaSize, top + areaSize);

        return new Rect(Math.round(rectF.left), Math.round(rectF.top), Math.round(rectF.right), Math.round(rectF.bottom));
    }

    /**
     * Returns the straight-line distance in pixels between the first two pointers, so the event
     * must hold at least two.
     */
    private float getFingerSpacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(x * x + y * y);
    }

    /**
     * Zoom moves only when the spacing changes by more than 5 pixels since the last step, and it
     * moves 2 units at a time: with initialDist 100, a spacing of 106 raises zoom by 2 and makes
     * 106 the new baseline. A spacing of 103 leaves both unchanged.
     */
    private void handleZoom(MotionEvent event, Camera.Parameters params) {
        int maxZoom = params.getMaxZoom();
        int zoom = params.getZoom();
        float newDist = getFingerSpacing(event);
        if (newDist > initialDist + 5) {
            initialDist = newDist;
            if (zoom < maxZoom - 1) {
                zoom+=2;
            }
        } else if (newDist < initialDist - 5) {
            initialDist = newDist;
            if (zoom > 0) {
                zoom-=2;
            }
        }
        params.setZoom(zoom);
        this.cameraManager.getCamera().setParameters(params);
    }

    /**
     * In the usual case it returns x shifted left or up by half the area, so the area is centred
     * on x.
     */
    private int validate(int x, int areaSize) {
        if(x + areaSize / 2 > 1000) return 1000 - areaSize * 3/2;
        else if(x - areaSize / 2 < -1000) return areaSize / 2 - 1000;
        else return x - areaSize / 2;
    }

    /** Bounds of the rectangle drawn to the canvas while drawingRect is set */
    int left;
    int top;
    int right;
    int bottom;

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(drawingRect) canvas.drawRect(left, top, right, bottom, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any multi-touch marks a pinch, so the ACTION_UP that ends it is not taken as a tap. Only
        // exactly two pointers drive the zoom.
        if(event.getPointerCount() > 1) {
            actionPinch = true;
            if(event.getPointerCount() == 2) {
                pinchZoom(event);
            }
        }else if(event.getAction() == MotionEvent.ACTION_UP && !drawingRect) {
            if(actionPinch) {
                actionPinch = false;
            }else {
                tapToFocus(event);
            }
        }
        // Returning true claims every gesture, so the view keeps getting the later move and up
        // events.
        return true;
    }

    public void pinchZoom(MotionEvent event) {
        Camera camera = this.cameraManager.getCamera();
        // The second finger going down records the starting spacing that handleZoom compares
        // against.
        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            initialDist = getFingerSpacing(event);
        } else if (event.getAction() == MotionEvent.ACTION_MOVE
                && (camera.getParameters().isZoomSupported())) {
            // Autofocus is cancelled before the zoom changes.
            camera.cancelAutoFocus();
            handleZoom(event, camera.getParameters());
        }

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        Log.d(TAG, "surfaceChanged");

        // Without a surface there is nothing to show the preview on.
        if (mHolder.getSurface() == null){
            // preview surface does not exist
            return;
        }

        // stop preview before making changes
        try {
            // The preview is stopped before it is reattached, and any failure here is ignored.
            this.cameraManager.stopPreview();
        } catch (Exception e) {
            // ignore: tried to stop a non-existent preview
        }

        Log.d(TAG, "actual width: "+this.getWidth()+", actual height: "+this.getHeight());
        Log.d(TAG, "width: "+w+", height: "+h);
        // start preview with new settings
        try {
            this.cameraManager.getCamera().setPreviewDisplay(mHolder);
            this.cameraManager.cameraPreview();

        } catch (Exception e){
            Log.d(TAG, "Error starting camera preview: " + e.getMessage());
        }
    }
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "surfaceCreated");
        // The Surface has been created, now tell the camera where to draw the preview.
        try {
            this.cameraManager.getCamera().setPreviewDisplay(this.getHolder());
            this.cameraManager.cameraPreview();
        } catch (IOException e) {
            Log.d(TAG, "Error setting camera preview: " + e.getMessage());
            Log.d(TAG, String.format("Failed starting camera with preview: %s", e));
        }
    }
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "surfaceDestroyed");
        // stop the preview once the surface is gone
        try {
            this.cameraManager.stopPreview();
        } catch (Exception e){
            // ignore exceptions
        }
    }

    /**
     * Cancels any running focus, starts a RectAnimator on its own thread at the tap point, and
     * builds a 300-unit focus area around the tap.
     */
    public void tapToFocus(MotionEvent event) {
        Camera camera = this.cameraManager.getCamera();
        camera.cancelAutoFocus();
        float x = event.getX();
        float y = event.getY();
        new Thread(new RectAnimator(this, (int) x, (int) y)).start();

        Rect touchRect = calculateTapArea(x, y, 1f);

        Camera.Parameters parameters = camera.getParameters();

        // Auto mode is set only if the device lists it.
        if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }

        if(parameters.getMaxNumFocusAreas() > 0) {
            List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
            // The tap area is used only on devices that accept focus areas, with a weight of 900
            // on the camera's 1..1000 scale.
            focusAreas.add(new Camera.Area(touchRect, 900));
            parameters.setFocusAreas(focusAreas);
        }

        try {
            // A rejected parameter set is only printed, and autofocus still runs with what the
            // camera has.
            camera.setParameters(parameters);
        } catch (Exception e) {
            e.printStackTrace();
        }
        camera.autoFocus(new FocusResultCallback(this));
    }
}

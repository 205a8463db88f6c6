package eu.ixvetix.streamer;

import android.hardware.Camera;
import android.util.Log;

/**
 * Autofocus callback built by CameraPreview.tapToFocus; logs whether the focus succeeded.
 */
final class FocusResultCallback implements Camera.AutoFocusCallback {

	FocusResultCallback(CameraPreview preview) {
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		Log.d("CameraPreview", "autofocus " + (success ? "succeeded" : "failed"));
	}
}

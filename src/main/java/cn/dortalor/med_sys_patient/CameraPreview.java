/*
 * A SurfaceView that attaches the activity's camera to its surface and, whenever the surface gets
 * a size, restarts the preview in portrait with the scan's preview and autofocus callbacks. The
 * holder's callbacks drive everything. surfaceCreated only binds the display, while surfaceChanged
 * runs the full sequence: stop, rotate, bind, set callback, start, then focus. The activity owns
 * the camera. setCamera swaps in a newly opened one and binds it at once when the surface already
 * exists, because an existing surface sends no second surfaceCreated.
 */
package cn.dortalor.med_sys_patient;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cn.dortalor.util.xUtil;

import java.io.IOException;

/**
 * Shows the camera's preview and keeps the scan's preview and focus callbacks on it. The camera
 * may be null when it could not be opened; the view then stays empty.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	private static final String TAG = "CameraPreview";

	private Camera mCamera;
	private Camera.PreviewCallback mPreviewCallback;
	private Camera.AutoFocusCallback mAutoFocusCallback;

	public CameraPreview(Context context, Camera camera, Camera.PreviewCallback previewCb,
			Camera.AutoFocusCallback autoFocusCb) {
		super(context);
		mCamera = camera;
		mPreviewCallback = previewCb;
		mAutoFocusCallback = autoFocusCb;
		// Registering here is what makes the three surface methods below run at all; without it
		// the camera would never be bound.
		getHolder().addCallback(this);
	}

	/** Takes the camera the activity opened again, on the surface if it is still there. */
	public void setCamera(Camera camera) {
		mCamera = camera;
		if (getHolder().getSurface() != null && getHolder().getSurface().isValid()) {
			surfaceCreated(getHolder());
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		if (mCamera == null) {
			return;
		}
		try {
			mCamera.setPreviewDisplay(holder);
		} catch (IOException e) {
			xUtil.log(TAG, "setPreviewDisplay failed: " + e);
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (mCamera == null || holder.getSurface() == null) {
			return;
		}
		// The preview is restarted on the new surface with the scan's callbacks.
		try {
			// The preview is stopped before the display and callback are set again, and autofocus
			// is requested only after startPreview, since focusing needs a running preview; 90 is
			// the rotation in degrees for a portrait screen.
			mCamera.stopPreview();
			mCamera.setDisplayOrientation(90);
			mCamera.setPreviewDisplay(holder);
			mCamera.setPreviewCallback(mPreviewCallback);
			mCamera.startPreview();
			mCamera.autoFocus(mAutoFocusCallback);
		} catch (Exception e) {
			xUtil.log(TAG, "starting the preview failed: " + e);
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// The activity releases the camera in onPause.
	}
}

/*
 * Attaches the given camera's preview to this view's surface, starting it when the surface is
 * created and stopping it when the surface is destroyed; the camera is neither opened nor released
 * here.
 */
package com.calravio.pickit.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Surface that shows the camera's preview while it exists.
 */
public class CameraSurface extends SurfaceView implements SurfaceHolder.Callback {
	Camera camera;

	public CameraSurface(Context context, Camera camera) {
		super(context);
		this.camera = camera;
		// Registering the callback is what later starts the preview, in surfaceCreated.
		getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (Exception e) {
			Log.d("test", "Camera preview failed: " + e);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		camera.stopPreview();
	}
}

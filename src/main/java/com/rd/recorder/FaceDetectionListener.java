/*
 * Forwards each detection from the camera's callback to the handler's thread, so the faces are
 * handled there rather than on the thread that called back.
 */
package com.rd.recorder;

import android.hardware.Camera;
import android.os.Handler;

/**
 * Hands the faces that the camera detects to a handler, as message 501 with the Face[] as obj.
 */
@SuppressWarnings("deprecation")
public class FaceDetectionListener implements Camera.FaceDetectionListener
{
	private final Handler handler;

	public FaceDetectionListener(Handler handler)
	{
		this.handler = handler;
	}

	@Override
	public void onFaceDetection(Camera.Face[] faces, Camera camera)
	{
		handler.obtainMessage(501, faces).sendToTarget();
	}
}

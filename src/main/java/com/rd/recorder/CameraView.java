/*
 * Drives the camera for the recorder. The preview goes to an off-screen texture, and frames arrive
 * through a buffered callback: each frame goes to the recorder and its buffer goes back to the
 * camera. startCameraPreview opens the camera and starts the preview only once; onPreviewStarted
 * then schedules face detection. onBeforeRecord queues frame-sized buffers before a recording, and
 * setRecording only pauses or resumes. The camera, recorder and handlers come from the base class,
 * and release runs through releaseResources.
 */
package com.rd.recorder;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;

import java.io.IOException;
import java.util.List;

/**
 * The camera view that an app creates, after RecorderManager.init(context): it previews, records
 * to a file (startRecording(2, path)) and streams live (startRecording(1, "rtmp://...")).
 */
@SuppressWarnings("deprecation")
public class CameraView extends BaseCameraView
{
	private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback()
	{
		@Override
		public void onPreviewFrame(byte[] data, Camera cam)
		{
			recorder.pushPreviewFrame(data);
			// Handing the buffer back keeps frames coming: in buffered mode the camera fills only
			// queued buffers, so without this the callbacks stop once the three queued ones are
			// used.
			cam.addCallbackBuffer(data);
		}
	};

	public CameraView(Context context)
	{
		super(context);
		audioEnabled = true;
	}

	@Override
	protected void setCustomData(ICustomData data)
	{
		customData = data;
	}

	/** The camera's preview sizes as width, height pairs; empty with no camera open. */
	@Override
	protected int[] getSupportedSizes()
	{
		if (camera == null)
			return new int[0];
		List<Size> sizes = camera.getParameters().getSupportedPreviewSizes();
		int[] result = new int[sizes.size() * 2];
		for (int i = 0; i < sizes.size(); i++)
		{
			result[2 * i] = sizes.get(i).width;
			result[2 * i + 1] = sizes.get(i).height;
		}
		return result;
	}

	/** Pauses (false) or resumes (true) the recording. */
	@Override
	public void setRecording(boolean recording)
	{
		if (recording)
			recorder.resumeRecord();
		else
			recorder.pauseRecord();
	}

	@Override
	protected void onPreviewStarted()
	{
		faceHandler.post(faceRunnable);
	}

	@Override
	protected void prepareSurface() throws IOException
	{
		camera.setPreviewTexture(new SurfaceTexture(0));
		camera.setPreviewCallbackWithBuffer(previewCallback);
	}

	@Override
	protected void onBeforeRecord()
	{
		if (camera == null)
			return;
		Size size = camera.getParameters().getPreviewSize();
		// NV21 takes 12 bits a pixel, so a 640x480 preview gives 640*480*12/8 = 460800 bytes, one
		// whole frame.
		int bufferSize = size.width * size.height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
		for (int i = 0; i < 3; i++)
			camera.addCallbackBuffer(new byte[bufferSize]);
	}

	@Override
	public boolean startCameraPreview()
	{
		// A camera that is already open is left as it is and reported as true.
		if (camera == null)
		{
			openCamera();
			if (camera == null)
				return false;
			camera.startPreview();
			onPreviewStarted();
		}
		return true;
	}

	@Override
	public boolean isFlashOn()
	{
		return camera != null && Parameters.FLASH_MODE_TORCH.equals(camera.getParameters().getFlashMode());
	}

	@Override
	public List<String> getSupportedModes()
	{
		return camera == null ? null : camera.getParameters().getSupportedFocusModes();
	}

	@Override
	protected void onRelease()
	{
		releaseResources();
	}
}

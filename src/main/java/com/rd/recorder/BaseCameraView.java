/*
 * Abstract camera preview view that opens an android.hardware.Camera, negotiates its preview size,
 * frame rate, focus, flash, zoom and color effect, and drives a Recorder for recording or rtmp
 * live streaming. The preview size chosen in setupPreviewParameters is written into
 * recordSettings, and applyCameraParameters, startRecording and the OSD task all read it back from
 * there. Recording starts in two steps: startRecording configures the recorder and sets
 * pendingStart, and when audio is enabled the capture thread's first successful read posts a
 * message that makes audioHandler call recorder.startRecord and begin OSD refreshes. Face
 * detection results reach FaceMessageHandler and are drawn through FaceOverlayHelper. Subclasses
 * supply the surface, preview start and the abstract hooks.
 */
package com.rd.recorder;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Face;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.List;

@SuppressWarnings("deprecation")
abstract class BaseCameraView extends FrameLayout implements Handler.Callback
{

	/**
	 * Loaded lazily from the config by getRecordSettings. openCamera and releaseResources set it
	 * to null so the next use reloads it, and setupPreviewParameters overwrites its size with the
	 * size the camera accepted.
	 */
	private PreviewSettings recordSettings;

	/**
	 * Passed to Camera.open and Camera.getCameraInfo, so it holds a CameraInfo facing constant
	 * used as a camera index.
	 */
	protected int cameraId;

	protected Camera camera;

	protected ICameraZoomHandler zoomHandler;

	/**
	 * Extra degrees added to the display-derived rotation in getRotationWithOffset;
	 * setRotationOffset changes it only while not recording.
	 */
	protected int rotationOffset = 0;

	/**
	 * Set true only after recorder.startRecord succeeds in audioHandler and false in
	 * stopRecording; while false, startRecording first calls startCameraPreview.
	 */
	protected boolean started;

	protected boolean needsRefresh;

	protected OSDBuilder osdBuilder;

	private View osdView;

	protected ICustomData customData;

	private boolean torchOn;

	/**
	 * Kept so applyCameraParameters can apply it again whenever parameters are rebuilt; it is
	 * applied only when the camera lists it.
	 */
	private String colorEffect = "none";

	/**
	 * Handed to the Recorder, so its messages come back to this view's handleMessage.
	 */
	private Handler messageHandler;

	protected boolean autoFocusEnabled = true;

	protected boolean audioEnabled = false;

	protected Recorder recorder;

	protected int defaultOrientation = 90;

	private AudioCaptureThread audioThread;

	/**
	 * Fallback width and height pair: 1280x720 where DeviceCapabilities reports high resolution,
	 * else 640x480.
	 */
	private int[] defaultPreviewSize = null;

	public BaseCameraView(Context context)
	{
		super(context);
		pendingStart = false;
		faceHandler = new FaceMessageHandler();

		if (DeviceCapabilities.supportsHighResolution())
		{
			defaultPreviewSize = new int[]
			{ 1280, 720 };
		}
		else
		{
			defaultPreviewSize = new int[]
			{ 640, 480 };
		}

		// Created before the Recorder because the recorder is given this handler.
		messageHandler = new Handler(this);
		recorder = new Recorder(context, 0, messageHandler);

		osdBuilder = RecorderManager.getOSDBuilder(getContext());
		if (osdBuilder != null)
		{
			osdView = osdBuilder.addView(this, true);
		}

		// Built after faceHandler because the listener is given that handler.
		faceDetectionListener = new FaceDetectionListener(faceHandler);

		// 0-back camera, 1-front camera
		if (getCameraCount() > 1)
		{
			cameraId = RecorderManager.getConfig().isFrontCameraDefault() ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
		}
		else
		{
			cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
		}
	}

	/**
	 * Alternates state: with an OSD builder present it removes the OSD and clears the recorder
	 * overlay with a null bitmap; with none it fetches one and, if available, adds its view and
	 * restarts refreshing. Two calls in a row therefore remove and then restore the overlay.
	 */
	public void reattach()
	{
		if (this.osdBuilder != null)
		{
			this.removeOsd();
			if (this.recorder.isRecording())
			{
				this.recorder.updateOSD(null, 0, 0);
			}
		}
		else
		{
			osdBuilder = RecorderManager.getOSDBuilder(getContext());
			if (osdBuilder != null)
			{
				osdView = osdBuilder.addView(this, true);
				startOsdRefresh();
			}
			else
			{
				this.removeOsd();
				removeAllViews();
				if (this.recorder.isRecording())
				{
					this.recorder.updateOSD(null, 0, 0);
				}
			}
		}
	}

	protected abstract void setCustomData(ICustomData data);

	protected abstract int[] getSupportedSizes();

	public void setZoomHandler(ICameraZoomHandler handler)
	{
		zoomHandler = handler;
	}

	public boolean isRecording()
	{
		if (recorder == null)
			return false;
		return recorder.isRecording();
	}

	public boolean isPaused()
	{
		if (recorder == null)
			return false;
		return recorder.isPaused();
	}

	protected abstract void setRecording(boolean recording);

	/**
	 * 当前录制的视频尺寸
	 */
	protected PreviewSettings getRecordSettings()
	{
		if (recordSettings == null)
		{
			recordSettings = RecorderManager.getConfig().getVideoSettings();
		}
		return recordSettings;
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public int getCameraCount()
	{
		// Camera.getNumberOfCameras and Camera.open(int) exist only above Froyo, so older devices
		// report one camera and use the no-argument open.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
			return Camera.getNumberOfCameras();
		else
			return 1;
	}

	/**
	 * Order matters: settings are cleared so they reload from the config, the camera is opened and
	 * configured, the subclass prepares its surface, then the zoom handler is bound. Any exception
	 * is reported through RecorderManager.notifyState with code -2 instead of being thrown, so
	 * camera may stay null afterwards.
	 */
	protected void openCamera()
	{
		try
		{
			recordSettings = null;
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
			{
				camera = Camera.open(cameraId);
			}
			else
			{
				camera = Camera.open();
			}

			configureCamera();
			this.prepareSurface();
			if (zoomHandler != null)
			{
				zoomHandler.setMainCamera(camera);
				zoomHandler.initializeZoom();
			}

		}
		catch (Exception ex)
		{
			RecorderManager.notifyState(this.getContext(), 0, new RecorderStateException(-2, ex.getMessage()));
		}
	}

	protected abstract void onPreviewStarted();

	protected abstract void prepareSurface() throws IOException;

	/**
	 * setupPreviewParameters must run first, since applyCameraParameters reads the preview size
	 * back from recordSettings.
	 */
	protected void configureCamera()
	{
		setupPreviewParameters();
		recorder.setAudioConfig(RecorderManager.getConfig().getAudioConfig());

		applyCameraParameters();
	}

	/**
	 * With low beautify enabled the size comes from findPreferredSize; otherwise the configured
	 * size is snapped to a supported one by fitPreviewSize. Either way the chosen size is stored
	 * in both the camera parameters and recordSettings. If anything throws, a second attempt
	 * starts from defaultPreviewSize instead of the configured size. It then records the
	 * front-camera flag, applies custom data and calls RecorderManager.onPreviewPrepared.
	 */
	protected void setupPreviewParameters()
	{
		Camera.Size previewSize = null;
		recordSettings = getRecordSettings();
		int width = this.defaultPreviewSize[0], height = this.defaultPreviewSize[1];
		try
		{
			Camera.Parameters optParams = camera.getParameters();
			List<Camera.Size> supportedPreviewSizes = optParams.getSupportedPreviewSizes();

			if (RecorderManager.isDeviceLowBeautifyEnabled())
			{
				previewSize = findPreferredSize(supportedPreviewSizes);
				if (previewSize != null)
				{
					optParams.setPreviewSize(previewSize.width, previewSize.height);
					recordSettings.setSize(previewSize.width, previewSize.height);
				}
				else
				{
					optParams.setPreviewSize(width, height);
					recordSettings.setSize(width, height);
				}
			}
			else
			{
				// Example: a configured 1280x720 on a camera listing 1280x720 stays 1280x720; if
				// no listed size has the same ratio and width 640 isn't asked for, it becomes
				// 640x480.
				previewSize = camera.new Size(recordSettings.getWidth(), recordSettings.getHeight());
				fitPreviewSize(previewSize, supportedPreviewSizes);
				recordSettings.setSize(previewSize.width, previewSize.height);
				optParams.setPreviewSize(recordSettings.getWidth(), recordSettings.getHeight());
			}
			// The same key and value are set in the fallback path and again in
			// applyCameraParameters, because each of them builds a fresh Parameters object.
			optParams.set("max-num-detected-faces-hw", 2);
			camera.setParameters(optParams);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.e("CameraCoderBaseView", "preparePreview->" + e.getMessage() + "..");
			previewSize = camera.new Size(width, height);
			Camera.Parameters optParams = camera.getParameters();
			optParams.set("max-num-detected-faces-hw", 2);
			if (RecorderManager.isDeviceLowBeautifyEnabled())
			{
				Size preferredSize = findPreferredSize(optParams.getSupportedPreviewSizes());
				if (preferredSize != null)
				{
					optParams.setPreviewSize(preferredSize.width, preferredSize.height);
					recordSettings.setSize(preferredSize.width, preferredSize.height);
				}
				else
				{
					fitPreviewSize(previewSize, optParams.getSupportedPreviewSizes());
					optParams.setPreviewSize(previewSize.width, previewSize.height);
					recordSettings.setSize(previewSize.width, previewSize.height);
				}
			}
			else
			{
				fitPreviewSize(previewSize, optParams.getSupportedPreviewSizes());
				optParams.setPreviewSize(previewSize.width, previewSize.height);
				recordSettings.setSize(previewSize.width, previewSize.height);
			}
			camera.setParameters(optParams);
		}

		if (DeviceCapabilities.supportsCameraInfo())
		{
			CameraInfo info = new CameraInfo();
			Camera.getCameraInfo(cameraId, info);
			recordSettings.setFrontCamera(info.facing == CameraInfo.CAMERA_FACING_FRONT);
		}
		else
		{
			recordSettings.setFrontCamera(false);
		}
		this.setCustomData(RecorderManager.getConfig().getCustomData());
		RecorderManager.onPreviewPrepared();
	}

	/**
	 * Never returns null: it gives 640x360 when the camera lists that size and 640x480 otherwise.
	 */
	private Size findPreferredSize(List<Size> supportedPreviewSizes)
	{
		Size previewSize = camera.new Size(640, 480);
		for (int i = 0; i < supportedPreviewSizes.size(); i++)
		{
			Size s = supportedPreviewSizes.get(i);
			if (s.width == 640 && s.height == 360)
			{
				previewSize.height = s.height;
			}
		}
		return previewSize;
	}

	/**
	 * Calls startFaceDetection; releaseCamera removes it from faceHandler.
	 */
	Runnable faceRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			startFaceDetection();
		}
	};

	private boolean faceDetecting = false;

	public boolean isFaceDetecting()
	{
		return faceDetecting;
	}

	/**
	 * Reinitializes the overlay helper on every call, swapping the preview dimensions when the
	 * rotation is 90 or 270, e.g. a 1280x720 preview is passed as 720x1280. Hardware detection is
	 * started only while faceDetectStarted is false, and any failure leaves both flags false.
	 * Returns whether detection is running.
	 */
	public boolean startFaceDetection()
	{
		try
		{
			if (camera != null)
			{
				Camera.Parameters cameraParams = camera.getParameters();
				Size size = cameraParams.getPreviewSize();
				if (getRotationDegrees() % 180 != 0)
				{
					FaceOverlayHelper.init(getContext(), cameraId, getRotationWithOffset(), size.height, size.width);
				}
				else
				{
					FaceOverlayHelper.init(getContext(), cameraId, getRotationWithOffset(), size.width, size.height);
				}
				if (!faceDetectStarted)
				{
					try
					{
						camera.setFaceDetectionListener(faceDetectionListener);
						camera.startFaceDetection();
						faceDetectStarted = true;
						faceDetecting = true;
						faceTask = new FaceDetectionTask();
					}
					catch (Exception e)
					{
						e.printStackTrace();
						faceDetectStarted = false;
						faceDetecting = false;
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			faceDetectStarted = false;
			faceDetecting = false;
		}
		return faceDetecting;
	}

	private boolean faceDetectStarted = false;

	/**
	 * Stops hardware detection only if it was started, but always resets both flags, recycles
	 * faceBitmap, clears the overlay and returns true.
	 */
	protected boolean releaseFaceDetection()
	{
		if (camera != null && faceDetectStarted && faceDetecting)
		{
			try
			{
				camera.stopFaceDetection();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			camera.setFaceDetectionListener(null);
		}
		faceDetectStarted = false;
		faceDetecting = false;
		if (faceBitmap != null)
		{
			if (!faceBitmap.isRecycled())
			{
				faceBitmap.recycle();
			}
			faceBitmap = null;
		}
		clearFaceOverlay();
		return true;
	}

	/**
	 * Changes size in place. Pass one scans all supported sizes with exactly the same float aspect
	 * ratio whose longer side is at least the requested longer side and at most 1280; the last
	 * match in the list wins. Pass two runs only when nothing matched and the requested width is
	 * 640, taking the first same-ratio size no wider than that. Otherwise the result is 640x480.
	 * Example: 960x540 with 1280x720 and 1920x1080 listed gives 1280x720, since 1920 exceeds 1280.
	 */
	public static void fitPreviewSize(Camera.Size size, List<Size> supportedList)
	{
		int width = size.width;
		float ratio = size.width / (float) size.height;
		int count = supportedList.size();

		boolean found = false;
		for (int i = 0; i < count; i++)
		{
			Size s = supportedList.get(i);
			float supportedRatio = s.width / (float) s.height;
			int maxSize = Math.max(s.width, s.height);
			if (supportedRatio == ratio && Math.max(size.width, size.height) <= maxSize && maxSize <= 1280)
			{
				size.width = s.width;
				size.height = s.height;
				found = true;
			}
		}
		if (!found)
		{
			for (int i = 0; i < count; i++)
			{
				Size s = supportedList.get(i);
				float supportedRatio = s.width / (float) s.height;
				if (s.width <= width && supportedRatio == ratio)
				{
					if (size.width != 640)
					{
						continue;
					}
					size.width = s.width;
					size.height = s.height;
					found = true;
					break;
				}
			}
		}
		if (!found)
		{
			size.width = 640;
			size.height = 480;
		}
	}

	/**
	 * -1 means no recorder, -2 not recording, -3 paused; otherwise the recorder's own status.
	 * getRecordedTime uses the same codes.
	 */
	public int getRecordStatus()
	{
		if (recorder == null)
			return -1;
		if (!recorder.isRecording())
			return -2;
		if (recorder.isPaused())
			return -3;
		return recorder.getStatus();
	}

	public int getRecordedTime()
	{
		if (recorder == null)
			return -1;
		if (!recorder.isRecording())
			return -2;
		if (recorder.isPaused())
			return -3;
		return recorder.getRecordedTime();
	}

	/**
	 * Throws -4 when already recording, -9 when type 1 has an empty url or one not starting with
	 * rtmp, and -6 when type 1 finds no network. The network check comes only after the preview
	 * has been started. The record type is read back from the recorder after being set.
	 */
	public void startRecording(int type, String url) throws RecorderStateException
	{
		recorder.setRecordType(type);
		int recordType = recorder.getRecordType();
		if (recorder.isRecording())
		{
			throw new RecorderStateException(-4, "录制进行中..");
		}
		else
		{
			// type 1 is live streaming over rtmp
			if (recordType == 1)
			{
				if (TextUtils.isEmpty(url) || !url.startsWith("rtmp"))
				{
					throw new RecorderStateException(-9, "直播地址无效!");
				}
			}
			recorder.setUrl(url);
		}
		// A failed preview start only leaves started false; recording setup continues.
		if (!started)
		{
			if (!this.startCameraPreview())
			{
				started = false;
			}
		}
		if (recordType == 1 && DeviceCapabilities.getNetworkType(this.getContext()) == 0)
		{
			throw new RecorderStateException(-6, "无网络连接!");
		}
		PreviewSettings previewSettings = getRecordSettings();
		// This local shadows the field; it holds whatever the config returns and is given the
		// negotiated preview size as its output size.
		PreviewSettings recordSettings = RecorderManager.getConfig().getVideoSettings();
		recordSettings.setOutputSize(previewSettings.getWidth(), previewSettings.getHeight(), true);
		recordSettings.setFrontCamera(previewSettings.isFrontCamera());
		// Caps the frame rate, e.g. a configured 60 becomes 30 and 25 stays 25.
		recordSettings.setFrameRate(Math.min(30, recordSettings.getFrameRate()));
		recorder.setVideoConfig(recordSettings);
		recorder.setRecordConfig(RecorderManager.getConfig().getRecordConfig());
		recorder.setOrientation(this.getRotationWithOffset());
		// While this is true, resumeAudio may restart capture; audioHandler clears it once
		// recorder.startRecord succeeds. The recorder itself is started only from audioHandler.
		pendingStart = true;
		if (this.audioEnabled)
		{
			onBeforeRecord();
			startAudioCapture();
		}
	}

	protected abstract void onBeforeRecord();

	private boolean pendingStart = false;

	/**
	 * Restarts audio capture only between startRecording and a successful record start; a failure
	 * is printed, not thrown.
	 */
	public void resumeAudio()
	{
		if (pendingStart)
		{
			try
			{
				startAudioCapture();
			}
			catch (RecorderStateException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * With no audio config, or with a capture thread already present, it posts
	 * recordStartedMessage at once, after dropping any queued copy so the recorder starts once.
	 * Otherwise it starts a new capture thread whose first successful read posts that message. If
	 * starting fails, the recorder is stopped, the thread dropped and -3 thrown.
	 */
	private void startAudioCapture() throws RecorderStateException
	{
		if (this.audioEnabled)
		{
			AudioConfig config = RecorderManager.getConfig().getAudioConfig();
			if (config == null || audioThread != null)
			{
				audioHandler.removeMessages(recordStartedMessage);
				audioHandler.obtainMessage(recordStartedMessage).sendToTarget();
			}
			else
			{
				try
				{
					audioThread = new AudioCaptureThread();
					audioThread.configure(config);
					audioThread.startCapture();
				}
				catch (Exception e)
				{
					recorder.stopRecord();
					audioThread = null;
					throw new RecorderStateException(-3, "Audio recorder start failed!！", e);
				}
			}
		}
	}

	/**
	 * Message codes the capture thread sends to audioHandler.
	 */
	private final int recordStartedMessage = 100;
	private final int audioErrorMessage = 101;

	/**
	 * The no-argument Handler is tied to the looper of the thread that constructs the view. 100
	 * starts the recorder, clears pendingStart, sets started and begins OSD refresh, reporting
	 * failures through notifyError; 101 arrives when the first read fails and stops recording and
	 * capture, then reports -3.
	 */
	private Handler audioHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case recordStartedMessage:
			{
				try
				{
					recorder.startRecord();
					pendingStart = false;
					started = true;
					startOsdRefresh();
				}
				catch (RecorderStateException e)
				{
					e.printStackTrace();
					RecorderManager.notifyError(e);
				}
				break;
			}
			case audioErrorMessage:
			{
				recorder.stopRecord();
				if (audioThread != null)
				{
					audioThread.stopCapture();
				}
				audioThread = null;
				RecorderManager.notifyError(new RecorderStateException(-3, "Audio recorder start failed!"));
				break;
			}
			}
		};
	};

	/**
	 * Each call builds a new task that captures the current size and rotation; the task keeps
	 * posting itself every 150 ms.
	 */
	private void startOsdRefresh()
	{
		if (osdBuilder != null)
		{
			osdRunnable = new OsdRefreshTask();
			osdBuilder.post(osdView, osdRunnable);
		}
	}

	protected abstract boolean startCameraPreview();

	protected abstract boolean isFlashOn();

	/**
	 * Returns the settings' front-camera flag; applyCameraParameters uses it to choose spot
	 * metering.
	 */
	public boolean isStreamingMode()
	{
		if (recordSettings == null)
		{
			recordSettings = RecorderManager.getConfig().getVideoSettings();
		}
		return recordSettings.isFrontCamera();
	}

	/**
	 * 设置旋转角度
	 * */
	public void setRotationOffset(int rotationOffset)
	{
		if (!this.recorder.isRecording())
		{
			this.rotationOffset = rotationOffset;
		}
	}

	public int getBaseRotation()
	{
		return this.getRotationDegrees() % 360;
	}

	/**
	 * Example: offset 90 with a rotation of 270 gives 0.
	 */
	public int getRotationWithOffset()
	{
		return (this.rotationOffset + this.getRotationDegrees()) % 360;
	}

	/**
	 * Returns false when not recording. Audio capture stops first so no more samples reach the
	 * encoder, then started is cleared and the recorder's own result returned.
	 */
	public boolean stopRecording()
	{
		if (!recorder.isRecording())
			return false;
		if (audioThread != null)
		{
			audioThread.stopCapture();
			audioThread = null;
		}
		if (camera != null)
		{
			camera.addCallbackBuffer(null);
		}
		started = false;
		return recorder.stopRecord();
	}

	/**
	 * Returns false only when the zoom handler throws.
	 */
	protected boolean resetZoom()
	{
		try
		{
			if (zoomHandler != null)
			{
				zoomHandler.setZoomState(0);
			}
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Rebuilds all settings on fresh parameters: preview size from recordSettings, a 30 fps range,
	 * auto focus preferred over continuous video, auto white balance, spot metering, zoom, color
	 * effect and torch. recordSettings must already be filled, so this runs after
	 * setupPreviewParameters. Any exception is logged and yields false.
	 */
	@SuppressLint("NewApi")
	protected boolean applyCameraParameters()
	{
		if (camera == null)
		{
			Log.i("CameraCoderBaseView", "The Camera is closed the time!");
			return false;
		}
		try
		{
			Camera.Parameters optParams = camera.getParameters();
			optParams.set("max-num-detected-faces-hw", 2);
			if (RecorderManager.isDeviceLowBeautifyEnabled())
			{
				List<Size> cameraSizes = optParams.getSupportedPreviewSizes();
				Size optimalSize = findPreferredSize(cameraSizes);
				if (optimalSize != null)
				{
					optParams.setPreviewSize(optimalSize.width, optimalSize.height);
					recordSettings.setSize(optimalSize.width, optimalSize.height);
				}
				else
				{
					optParams.setPreviewSize(recordSettings.getWidth(), recordSettings.getHeight());
				}
			}
			else
			{
				optParams.setPreviewSize(recordSettings.getWidth(), recordSettings.getHeight());
			}
			// Camera fps ranges are scaled by 1000, so 30000 means 30 fps.
			matchFpsRange(optParams, 30000);

			List<String> supportedModes = optParams.getSupportedFocusModes();
			if (this.supports(Camera.Parameters.FOCUS_MODE_AUTO, supportedModes))
			{
				optParams.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			}
			else if (this.supports(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, supportedModes))
			{
				optParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			}

			optParams.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
			if (isStreamingMode())
			{
				String exposure = optParams.get("auto-exposure-values");
				if (exposure != null && exposure.indexOf("spot-metering") >= 0)
				{
					optParams.set("auto-exposure", "spot-metering");
				}
			}

			if (optParams.isZoomSupported() && zoomHandler != null)
			{
				optParams.setZoom(zoomHandler.getZoomValue());
			}

			List<String> colorEffects = optParams.getSupportedColorEffects();

			if (supports(colorEffect, colorEffects))
			{
				optParams.setColorEffect(colorEffect);
			}
			if (supports(Parameters.FLASH_MODE_TORCH, optParams.getSupportedFlashModes()))
			{
				optParams.setFlashMode(torchOn ? Parameters.FLASH_MODE_TORCH : Parameters.FLASH_MODE_OFF);
			}
			camera.setParameters(optParams);
		}
		catch (Exception e)
		{
			Logger.writeLog("setCameraParameters->" + e.getMessage() + "..");
			return false;
		}

		return true;
	}

	/**
	 * Among ranges whose max equals desireFps, each one with a min no higher than the best so far
	 * is applied, so the lowest min wins. Example: 15000-30000, 30000-30000, 7000-30000 ends on
	 * 7000-30000 and returns 30000. With no match the range is left as is and the current fixed
	 * value or half the max is returned, e.g. 10000-24000 gives 12000.
	 */
	private int matchFpsRange(Camera.Parameters optParams, int desireFps)
	{
		List<int[]> fpsList = optParams.getSupportedPreviewFpsRange();
		int fps = -1;
		boolean found = false;
		for (int[] f : fpsList)
		{
			if (fps == -1 && f[1] == desireFps)
			{
				fps = f[0];
			}
			if (f[0] <= fps && f[1] == desireFps)
			{
				fps = f[0];
				optParams.setPreviewFpsRange(f[0], f[1]);
				found = true;
			}
		}
		if (found)
		{
			return desireFps;
		}
		int[] fpsRange = new int[2];
		optParams.getPreviewFpsRange(fpsRange);
		if (fpsRange[0] == fpsRange[1])
		{
			fps = fpsRange[0];
		}
		else
		{
			fps = fpsRange[1] / 2;
		}
		Log.i("CameraCoderBaseView", "Couldn't find match for " + desireFps + ", using " + fps);
		return fps;
	}

	/**
	 * The torch state is stored even without a camera so applyCameraParameters applies it later.
	 * Always returns true, even when torch is unsupported or the camera rejects it.
	 */
	public boolean setFlashOn(boolean on)
	{
		torchOn = on;
		if (camera != null)
		{
			try
			{
				Camera.Parameters params = camera.getParameters();

				if (supports(Parameters.FLASH_MODE_TORCH, params.getSupportedFlashModes()))
				{
					params.setFlashMode(torchOn ? Parameters.FLASH_MODE_TORCH : Parameters.FLASH_MODE_OFF);
					camera.setParameters(params);
				}
			}
			catch (Exception ex)
			{
				Log.e("CameraCoderBaseView", "setFlashMode->" + ex.getMessage() + "..");
				ex.printStackTrace();
			}
		}
		return true;
	}

	public boolean isTorchEnabled()
	{
		return torchOn;
	}

	/**
	 * A null list, which the camera gives for unsupported features, counts as unsupported.
	 */
	private boolean supports(String value, List<String> supportedValues)
	{
		if (supportedValues == null)
		{
			return false;
		}
		return supportedValues.indexOf(value) >= 0;
	}

	public abstract List<String> getSupportedModes();

	/**
	 * Parameters are written back even when the effect is unsupported; the stored value is reused
	 * by applyCameraParameters.
	 */
	public void setColorEffect(String effect)
	{
		colorEffect = effect;
		if (camera != null)
		{
			try
			{
				Camera.Parameters optParams = camera.getParameters();
				List<String> colorEffects = optParams.getSupportedColorEffects();
				if (supports(colorEffect, colorEffects))
				{
					Log.i("CameraCoderBaseView", "setColorEffect:" + colorEffect);
					optParams.setColorEffect(colorEffect);
				}
				camera.setParameters(optParams);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	public void focusCenter()
	{
		focusAt(getWidth() / 2, getHeight() / 2);
	}

	/**
	 * Points on or beyond any edge, including 0, are replaced by the view centre. The focus runs
	 * from the view's message queue, not inline.
	 */
	public void focusAt(int x, int y)
	{
		int focusX = x;
		int focusY = y;
		if (x <= 0 || x >= getWidth() || y <= 0 || y >= getHeight())
		{
			focusX = getWidth() / 2;
			focusY = getHeight() / 2;
		}
		final int fX = focusX;
		final int fY = focusY;
		this.post(new Runnable()
		{
			@Override
			public void run()
			{
				doFocus(fX, fY);
			}
		});
	}

	/**
	 * Only a back camera in auto focus mode triggers autoFocus and returns. For a front camera,
	 * another focus mode, or an exception, outputEnabled is cleared.
	 */
	protected void doFocus(float x, float y)
	{
		if (camera != null)
		{
			if (!recordSettings.isFrontCamera())
			{
				try
				{
					Camera.Parameters cameraParams = camera.getParameters();
					if (cameraParams.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_AUTO))
					{
						camera.autoFocus(new AutoFocusCallback()
						{
							@Override
							public void onAutoFocus(boolean success, Camera camera)
							{
							}
						});
						return;
					}
				}
				catch (Exception e)
				{
				}
			}
			outputConfig.outputEnabled = false;
		}
	}

	protected abstract void onRelease();

	private boolean audioMuted = false;

	/**
	 * Unlike muteAudio, this also stores the flag that isAudioMuted returns.
	 */
	public void setAudioMuted(boolean mute)
	{
		audioMuted = mute;
		this.recorder.setAudioMute(mute);
	}

	public void muteAudio(boolean mute)
	{
		this.recorder.setAudioMute(mute);
	}

	/**
	 * Audio stops first because the capture thread feeds samples into the recorder; then the
	 * recorder, camera, child views, settings and OSD are released.
	 */
	public void releaseResources()
	{
		if (audioThread != null)
		{
			audioThread.stopCapture();
			audioThread = null;
		}
		if (this.recorder != null)
		{
			this.recorder.release();
		}
		releaseCamera();
		removeAllViews();
		recordSettings = null;
		removeOsd();
	}

	/**
	 * Pending refreshes are cancelled before the builder is dropped; startOsdRefresh does nothing
	 * until reattach fetches a new builder.
	 */
	private void removeOsd()
	{
		if (osdBuilder != null)
		{
			osdBuilder.removeCallbacks(osdView, osdRunnable);
			osdBuilder.cleanUp();
			osdView = null;
			osdBuilder = null;
		}
	}

	/**
	 * Face detection is stopped before the preview, and the preview callback is cleared before the
	 * camera is released. With no camera open it only resets the flag.
	 */
	public void releaseCamera()
	{
		if (faceHandler != null)
		{
			faceHandler.removeCallbacks(faceRunnable);
		}
		if (camera != null)
		{
			releaseFaceDetection();
			camera.stopPreview();
			camera.setPreviewCallbackWithBuffer(null);
			camera.release();
			camera = null;
		}
		faceDetectStarted = false;
	}

	/**
	 * Receives the Recorder's messages through messageHandler. Message 1 stops audio capture if
	 * the recorder is no longer recording; only that message is reported as handled.
	 */
	@Override
	public boolean handleMessage(Message msg)
	{
		switch (msg.what)
		{
		case 1:
		{
			if (!recorder.isRecording())
			{
				if (audioThread != null)
				{
					audioThread.stopCapture();
					audioThread = null;
				}
			}
			return true;
		}
		}
		return false;
	}

	/**
	 * Used once per capture: configure, then startCapture, then stopCapture. A Thread can start
	 * only once, so startAudioCapture creates a new one each time.
	 */
	protected class AudioCaptureThread extends Thread
	{
		private AudioRecord audioRecord = null;
		/**
		 * Loop condition of run; cleared by stopCapture or by a failed read.
		 */
		private Boolean runningFlag = false;
		private int minBufferSize = 0;

		private void setRunning(Boolean newFlag)
		{
			synchronized (runningFlag)
			{
				runningFlag = newFlag;
			}
		}

		private boolean isRunning()
		{
			synchronized (runningFlag)
			{
				return runningFlag;
			}
		}

		public void configure(AudioConfig config)
		{
			// 8 bits per sample selects 8-bit PCM and any other value 16-bit; one channel selects
			// mono and any other count stereo.
			int audioFormat = config.getBitPerSample() == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
			int channels = config.getNumChannels() == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
			minBufferSize = AudioRecord.getMinBufferSize(config.getInSamplerate(), channels, audioFormat);
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.CAMCORDER, config.getInSamplerate(), channels, audioFormat, minBufferSize);
		}

		public void startCapture()
		{
			audioRecord.startRecording();
			setRunning(true);
			// The thread must start after the running flag is set, or its loop would exit on the
			// first check.
			// The caller waits until the thread has started reading. The thread is started under the
			// lock, so its notify cannot come before the wait.
			synchronized (audioRecord)
			{
				this.start();
				try
				{
					audioRecord.wait();
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}

		/**
		 * If the loop is still running, it clears the flag and waits for the loop's final
		 * notifyAll.
		 */
		public void stopCapture()
		{
			if (isRunning())
			{
				setRunning(false);
				synchronized (audioRecord)
				{
					try
					{
						audioRecord.wait();
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}
			// A loop that ended by itself, after a failed read, may still be on its way out: the
			// thread is waited for before its AudioRecord is let go.
			try
			{
				join();
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			if (audioRecord != null)
			{
				audioRecord.stop();
				audioRecord.release();
				audioRecord = null;
			}
		}

		/**
		 * Counts read attempts; only the first one decides between the start and the error
		 * message.
		 */
		long readCount = 0;

		@Override
		public void run()
		{
			readCount = 0;
			short[] samples = new short[minBufferSize];
			int numberRead = 0;

			// Raised to audio priority so reads keep pace with the device.
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			// Releases startCapture, which waits under this lock.
			synchronized (audioRecord)
			{
				audioRecord.notifyAll();
			}
			while (isRunning())
			{
				try
				{
					numberRead = audioRecord.read(samples, 0, minBufferSize);
					// A non-positive count ends the loop, and on the very first read it also
					// reports the error to audioHandler.
					if (numberRead <= 0)
					{
						Log.e("AudioRecordThread", "Read PCM data failed! result = " + numberRead);
						setRunning(false);
						if (readCount == 0)
						{
							audioHandler.obtainMessage(audioErrorMessage).sendToTarget();
						}
					}
					else
					{
						if (readCount == 0)
						{
							audioHandler.obtainMessage(recordStartedMessage).sendToTarget();
						}
					}
					readCount++;
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				if (recorder.isRecording())
				{
					recorder.audioEncodeAndTransmit(samples, numberRead);
				}
			}
			// Releases stopCapture's wait once the loop has ended.
			synchronized (audioRecord)
			{
				audioRecord.notifyAll();
			}
		}
	}

	int frameCounter = 0;
	private OsdRefreshTask osdRunnable;

	/**
	 * Size and rotation are captured at construction; when the rotation with offset is 0 or 180,
	 * width and height swap, e.g. 1280x720 becomes 720x1280. Each run renders into those bounds,
	 * gives the bitmap and the bounds' top-left to the recorder while recording, and reposts
	 * itself after 150 ms. It stops rescheduling once osdBuilder or recordSettings is null.
	 */
	private class OsdRefreshTask implements Runnable
	{
		private Rect bounds = new Rect();
		int width, height, osdWidth, osdHeight;

		public OsdRefreshTask()
		{
			width = recordSettings.getWidth();
			height = recordSettings.getHeight();
			osdWidth = width;
			osdHeight = height;
			if (getRotationWithOffset() % 180 == 0)
			{
				osdWidth = height;
				osdHeight = width;
			}
		}

		@Override
		public void run()
		{
			if (osdBuilder != null && recordSettings != null)
			{
				bounds.set(0, 0, osdWidth, osdHeight);
				Bitmap bitmap = osdBuilder.refreshOSD(osdView, recorder.isRecording(), bounds);
				// The recording check, the overlay update and the next posting all happen while
				// holding the recorder's monitor.
				synchronized (recorder)
				{
					if (recorder.isRecording() && bitmap != null)
					{
						recorder.updateOSD(bitmap, bounds.left, bounds.top);
					}
					osdBuilder.postDelayed(osdView, this, 150);
				}
			}
		}
	}

	/**
	 * Get rotation degrees from current activity, primary for render.
	 */
	int getRotationDegrees()
	{
		return computeRotation(getDisplayRotation(getContext()), this.cameraId);
	}

	/**
	 * Get rotation degrees from current activity, primary for render.
	 */
	public int getScreenRotation()
	{
		return getRotationDegrees();
	}

	/**
	 * Maps the display's Surface rotation constant to degrees; an unknown value gives 0.
	 */
	int getDisplayRotation(Context context)
	{
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		switch (wm.getDefaultDisplay().getRotation())
		{
		case Surface.ROTATION_0:
			return 0;
		case Surface.ROTATION_90:
			return 90;
		case Surface.ROTATION_180:
			return 180;
		case Surface.ROTATION_270:
			return 270;
		}
		return 0;
	}

	/**
	 * Front camera: degree = (orientation + device) % 360, result = (360 - degree) % 360, e.g. 270
	 * and 0 give 90. Back camera: (orientation - device + 360) % 360, e.g. 90 and 270 give 180.
	 */
	private static int computeRotation(int deviceRotation, int cameraId)
	{
		CameraInfo info = new CameraInfo();
		Camera.getCameraInfo(cameraId, info);

		int rotation = 0;
		if (info.facing == CameraInfo.CAMERA_FACING_FRONT)
		{
			// Mirror image.
			int degree = (info.orientation + deviceRotation) % 360;
			rotation = (360 - degree) % 360;
		}
		else
		{
			rotation = (info.orientation - deviceRotation + 360) % 360;
		}
		return rotation;
	}

	protected OutputConfig outputConfig = new OutputConfig();

	/** 图片默认压缩格式为.jpg */
	public String getFormat()
	{
		synchronized (this)
		{
			return outputConfig.format;
		}
	}

	/** 设置图片压缩格式，为空时使用jpg */
	public void setFormat(String format)
	{
		// Null or empty falls back to the extension FilePathUtils returns for "jpg".
		if (TextUtils.isEmpty(format))
		{
			outputConfig.format = FilePathUtils.getExtension("jpg");
		}
		else
		{
			outputConfig.format = format;
		}
	}

	/**
	 * 设置视频输出配置
	 * @param width 视频宽度
	 * @param height 视频高度
	 * @param bitrate 码率
	 * @param outputAudio 是否包含音频
	 * */
	public void setOutputConfig(int width, int height, int bitrate, boolean outputAudio)
	{
		outputConfig.width = width;
		outputConfig.height = height;
		outputConfig.bitrate = bitrate;
		outputConfig.hasAudio = outputAudio;
	}

	public boolean isOutputEnabled()
	{
		return outputConfig.outputEnabled;
	}

	public void setOutputEnabled(boolean enabled)
	{
		outputConfig.outputEnabled = enabled;
	}

	public boolean isLocked()
	{
		return outputConfig.locked;
	}

	public void setLocked(boolean locked)
	{
		outputConfig.locked = locked;
	}

	public boolean isReady()
	{
		return outputConfig.isReady();
	}

	protected boolean isAudioMuted()
	{
		return audioMuted;
	}

	/**
	 * Only ready is read and written under this object's monitor; the other fields are plain
	 * public fields.
	 */
	protected static class OutputConfig
	{
		public boolean locked;
		public boolean outputEnabled;
		public String format;
		/** 输出分辨率 */
		public int width = 0;
		public int height = 0;
		public int bitrate = 80;
		public boolean hasAudio = false;

		private boolean ready = false;

		public void setReady(boolean ready)
		{
			synchronized (this)
			{
				this.ready = ready;
			}
		}

		public boolean isReady()
		{
			synchronized (this)
			{
				return this.ready;
			}
		}
	}

	/**
	 * Set by FaceDetectionTask; recycled and cleared in releaseFaceDetection.
	 */
	protected Bitmap faceBitmap = null;

	public void clearFaceOverlay()
	{
		FaceOverlayHelper.clear();
	}

	protected FaceMessageHandler faceHandler = null;

	/**
	 * Sending this code to faceHandler runs startFaceDetection again.
	 */
	private final int faceCheckMessage = 1021;

	/**
	 * Message 501 carries a Face array: any queued draw is removed and a new one posted, so only
	 * the newest faces get drawn. faceCount counts each delivery.
	 */
	class FaceMessageHandler extends Handler
	{
		int faceCount = 0;

		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			// detected faces delivered by the face detection listener
			case 501:
			{
				Face[] faces = (Face[]) msg.obj;
				if (faceTask != null)
				{
					faceTask.setFaces(faces);
					this.removeCallbacks(faceTask);
					this.post(faceTask);
				}
				faceCount++;
				break;
			}
			case faceCheckMessage:
			{
				startFaceDetection();
				break;
			}
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * Created when detection starts; faces arriving before that are only counted.
	 */
	FaceDetectionTask faceTask;

	private class FaceDetectionTask implements Runnable
	{
		Face[] faces;

		public void setFaces(Face[] faces)
		{
			this.faces = faces;
		}

		@Override
		public void run()
		{
			faceBitmap = FaceOverlayHelper.drawFaces(faces);
		}
	}

	private FaceDetectionListener faceDetectionListener;

	/**
	 * Binds only when both a player and a recorder exist.
	 */
	public void bindAudioPlayer()
	{
		AudioPlayer player = RecorderManager.getAudioPlayer();
		if (player != null)
		{
			if (recorder != null)
			{
				this.recorder.onBind(player);
			}
		}
	}
	
	/**
	 * Forwarded only when a recorder exists.
	 */
	public void setAudioSource(int source)
	{
		if (this.recorder != null)
		{
			this.recorder.setAudioSource(source);
		}
	}
	
	/**
	 * Forwarded only when a recorder exists.
	 */
	public void setMixAudioEnabled(boolean enabled)
	{
		if (this.recorder != null)
		{
			this.recorder.enableMixAudio(enabled);
		}
	}
	
}

/*
 * Keeps the library's process-wide state in static fields: the application context from init, the
 * player and overlay builder that the app hands in, and one shared RecorderConfig. Most getters
 * return fixed values or read the shared config. Broadcasts go through send, which drops them
 * silently before init, while notifyState sends on whatever context it is given. The player and
 * builder outlive any view, so tests reset them.
 */
package com.rd.recorder;

import android.content.Context;
import android.content.Intent;

/**
 * The library's entry point: the app calls init(Context) once, and may hand in the music player
 * and the OSD overlay. Results that have no view or recorder at hand go out from here as
 * broadcasts.
 */
public class RecorderManager
{
	private static Context appContext;
	private static AudioPlayer audioPlayer;
	private static OSDBuilder osdBuilder;
	private static final RecorderConfig config = new RecorderConfig();

	public static void init(Context context)
	{
		// The application context outlives any activity, so keeping it in a static field holds no
		// activity alive.
		appContext = context.getApplicationContext();
	}

	public static void setAudioPlayer(AudioPlayer player)
	{
		audioPlayer = player;
	}

	public static void setOSDBuilder(OSDBuilder builder)
	{
		osdBuilder = builder;
	}

	public static AudioPlayer getAudioPlayer()
	{
		return audioPlayer;
	}

	/**
	 * The context argument is not used; every caller gets the same builder.
	 */
	public static OSDBuilder getOSDBuilder(Context context)
	{
		return osdBuilder;
	}

	public static RecorderConfig getConfig()
	{
		return config;
	}

	public static RecordConfig getRecordConfig()
	{
		return config.getRecordConfig();
	}

	public static boolean isDebugable()
	{
		return false;
	}

	public static int getSessionParam()
	{
		return 0;
	}

	public static boolean isEnableMixAudio()
	{
		return false;
	}

	/** The mix volume, 10000 being the loudest. */
	public static int getMixFactor()
	{
		return 10000;
	}

	public static boolean isDeviceLowBeautifyEnabled()
	{
		return false;
	}

	public static boolean isFaceFront()
	{
		return config.getVideoSettings().isFrontCamera();
	}

	public static void updateRecordStatus(int uploadedTime, int fps)
	{
		// Status broadcasts carry record type 0, with the time and frame rate as extras.
		Intent intent = IntentFactory.createIntent(IntentFactory.TYPE_STATUS, 0);
		intent.putExtra("recorded_time", uploadedTime);
		intent.putExtra("fps", fps);
		send(intent);
	}

	public static void onPreviewPrepared()
	{
		send(IntentFactory.createIntent(IntentFactory.TYPE_PREVIEW_PREPARED, 0));
	}

	public static void notifyError(RecorderStateException e)
	{
		if (appContext != null)
			notifyState(appContext, 0, e);
	}

	/** Broadcasts the exception's code and message as a failure of the given record type. */
	public static void notifyState(Context context, int recordType, RecorderStateException e)
	{
		Intent intent = IntentFactory.createIntent(IntentFactory.TYPE_FAILURE, recordType);
		// The code goes into result, so receivers read a failure the same way they read start and
		// stop results.
		intent.putExtra("result", e.getCode());
		intent.putExtra("result_info", e.getMessage());
		context.sendBroadcast(intent);
	}

	private static void send(Intent intent)
	{
		if (appContext != null)
			appContext.sendBroadcast(intent);
	}
}

/*
 * Answers version and network questions about the running device: the API checks compare
 * Build.VERSION.SDK_INT with a fixed level, and getNetworkType reads the active connection.
 */
package com.rd.recorder;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

@SuppressWarnings("deprecation")
public class DeviceCapabilities
{
	/** HandlerThread.quitSafely exists from API 18. */
	public static boolean canQuitSafely()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
	}

	/** 1280x720 is the default preview size from API 18, 640x480 before. */
	public static boolean supportsHighResolution()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
	}

	/** Camera.getCameraInfo exists from API 9. */
	public static boolean supportsCameraInfo()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}

	/**
	 * 0 when no network is connected, else the ConnectivityManager type plus 1 (TYPE_MOBILE is 0
	 * itself).
	 */
	public static int getNetworkType(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager is treated the same as no network.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected())
			return 0;
		// Adding one keeps 0 free for no network: TYPE_MOBILE (0) gives 1, and TYPE_WIFI (1) gives
		// 2.
		return info.getType() + 1;
	}
}

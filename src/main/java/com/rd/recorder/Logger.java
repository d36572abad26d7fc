/*
 * Sends every message to the Android log at warning level under one tag.
 */
package com.rd.recorder;

import android.util.Log;

public class Logger
{
	public static void writeLog(String message)
	{
		Log.w("RecorderLog", message);
	}
}

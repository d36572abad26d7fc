/*
 * Fixed encoder setting; no input or device state changes it.
 */
package com.rd.recorder;

public class RecorderUtils
{
	/** The encoder's bit rate in kbit/s. */
	public static int getEncodeParam()
	{
		return 800;
	}
}

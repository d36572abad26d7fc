/*
 * Immutable record pairing a native error number with its app result code, its message and,
 * optionally, the line that reported it.
 */
package com.rd.recorder;

/**
 * A native error number, the result code that the app is given for it, and its message.
 */
public class ErrorInfo
{
	public final int errorNo;
	public final int appResult;
	public final String message;
	/** the native source line that reported the error, 0 when unknown */
	public final int errorLine;

	public ErrorInfo(int errorNo, int appResult, String message)
	{
		// The three-argument form leaves errorLine at 0.
		this(errorNo, appResult, message, 0);
	}

	public ErrorInfo(int errorNo, int appResult, String message, int errorLine)
	{
		this.errorNo = errorNo;
		this.appResult = appResult;
		this.message = message;
		this.errorLine = errorLine;
	}
}

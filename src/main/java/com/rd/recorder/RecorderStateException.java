/*
 * Checked exception that carries a result code besides its message; callers catch it and read
 * getCode, as the test's start checks do.
 */
package com.rd.recorder;

/**
 * A recording or camera state error, with the result code that is broadcast to the app.
 */
public class RecorderStateException extends Exception
{
	private final int code;

	public RecorderStateException(int code, String message)
	{
		super(message);
		this.code = code;
	}

	public RecorderStateException(int code, String message, Throwable cause)
	{
		super(message, cause);
		this.code = code;
	}

	public int getCode()
	{
		return code;
	}
}

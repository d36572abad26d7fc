/*
 * String helper: without a dot, lastIndexOf gives -1, so substring(0) keeps everything.
 */
package com.rd.recorder;

public class FilePathUtils
{
	/** The text after the last dot, or the whole name when it has none. */
	public static String getExtension(String path)
	{
		return path.substring(path.lastIndexOf('.') + 1);
	}
}

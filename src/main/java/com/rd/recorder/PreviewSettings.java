/*
 * Mutable holder for the preview and output video settings, defaulting to 640x480 at 30 fps with
 * the back camera. getConfiguration flattens it into one fixed order.
 */
package com.rd.recorder;

/**
 * The preview and record video settings, sent to the native side as command 3.
 */
public class PreviewSettings
{
	private int width = 640;
	private int height = 480;
	private int outputWidth = 640;
	private int outputHeight = 480;
	private boolean outputFromPreview;
	private int frameRate = 30;
	private boolean frontCamera;

	/** width, height, frame rate, output width, output height, output follows preview, front */
	public int[] getConfiguration()
	{
		// With the defaults this gives {640, 480, 30, 640, 480, 0, 0}, each boolean becoming 1 or
		// 0.
		return new int[] { width, height, frameRate, outputWidth, outputHeight, outputFromPreview ? 1 : 0,
				frontCamera ? 1 : 0 };
	}

	public void setSize(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	/**
	 * The output size is set apart from the preview size, together with the flag that the output
	 * follows the preview.
	 */
	public void setOutputSize(int width, int height, boolean fromPreview)
	{
		outputWidth = width;
		outputHeight = height;
		outputFromPreview = fromPreview;
	}

	public void setFrontCamera(boolean frontCamera)
	{
		this.frontCamera = frontCamera;
	}

	public boolean isFrontCamera()
	{
		return frontCamera;
	}

	public int getFrameRate()
	{
		return frameRate;
	}

	public void setFrameRate(int frameRate)
	{
		this.frameRate = frameRate;
	}
}

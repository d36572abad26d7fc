/*
 * Zoom callbacks: for each opened camera the view calls setMainCamera and then initializeZoom, and
 * it applies getZoomValue with the camera parameters.
 */
package com.rd.recorder;

import android.hardware.Camera;

/**
 * The app's zoom control. The view hands it each opened camera and applies its zoom value.
 */
@SuppressWarnings("deprecation")
public interface ICameraZoomHandler
{
	void setMainCamera(Camera camera);

	void initializeZoom();

	void setZoomState(int zoom);

	int getZoomValue();
}

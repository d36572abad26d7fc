/*
 * Checks two rules of the recorder: how packed negative error codes become an ErrorInfo, and how a
 * requested preview size is fitted to the camera's supported sizes.
 */
package com.rd.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class RecorderRulesTest
{
	@Test
	public void findErrorInfoMapsPackedCodes()
	{
		// The code is the negative of the line shifted into the high 16 bits plus the number in
		// the low bits, so -(3 << 16 | 4) is -196612.
		ErrorInfo mapped = Recorder.findErrorInfo(-(3 << 16 | 4));
		assertEquals(-11, mapped.appResult);

		ErrorInfo unmapped = Recorder.findErrorInfo(-(7 << 16 | 99));
		assertEquals(-99, unmapped.appResult);
		assertEquals(7, unmapped.errorLine);
		// codes from -65535 up carry no error number: the caller's fallback applies
		assertNull(Recorder.findErrorInfo(-5));
	}

	@Test
	public void fitPreviewSizeTakesEachStepInTurn()
	{
		// step 1: same ratio, at least as large, at most 1280
		assertEquals("1280x720", fit(1280, 720, 1920, 1080, 1280, 720, 640, 360));
		// step 2: a smaller size of the same ratio, only for a width of 640
		assertEquals("320x240", fit(640, 480, 1920, 1440, 320, 240));
		assertEquals("640x480", fit(800, 600, 1920, 1440, 320, 240));
		// step 3: no ratio matches
		assertEquals("640x480", fit(1280, 720, 800, 600));
	}

	private static String fit(int width, int height, int... supported)
	{
		// Camera.Size is an inner class, so a camera instance is needed to build sizes.
		Camera camera = Camera.open();
		List<Camera.Size> sizes = new ArrayList<>();
		for (int i = 0; i < supported.length; i += 2)
			sizes.add(camera.new Size(supported[i], supported[i + 1]));
		Camera.Size size = camera.new Size(width, height);
		// The fit works in place on size, so the result is read back from its fields.
		BaseCameraView.fitPreviewSize(size, sizes);
		return size.width + "x" + size.height;
	}
}

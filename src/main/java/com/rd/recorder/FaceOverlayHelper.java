/*
 * Keeps one overlay bitmap and one face-to-overlay matrix for the whole process. init sets them,
 * every drawFaces uses them, and clear resets them. All three methods lock the class, so a draw
 * never sees init half done.
 */
package com.rd.recorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.hardware.Camera;

/**
 * Draws detected faces onto an overlay of the preview's size. Camera faces lie in -1000..1000 on
 * both axes; they are mirrored for the front camera, turned by the rotation and scaled onto the
 * overlay.
 */
@SuppressWarnings("deprecation")
public class FaceOverlayHelper
{
	private static final Matrix matrix = new Matrix();
	private static final Paint paint = new Paint();
	private static Bitmap bitmap;
	private static int width, height;

	public static synchronized void init(Context context, int cameraId, int rotation, int width, int height)
	{
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		// The order matters: mirror, then rotate about the origin, then scale 2000 units to the
		// overlay size, then move the origin to the centre.
		matrix.setScale(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? -1 : 1, 1);
		matrix.postRotate(rotation);
		matrix.postScale(width / 2000f, height / 2000f);
		// Example with the back camera, rotation 90 and a width of 480: the face
		// (-1000,-1000)-(0,0) turns to x 0..1000, y -1000..0, and ends at x 240..480, y 0 to half
		// the height.
		matrix.postTranslate(width / 2f, height / 2f);
		paint.setColor(Color.GREEN);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
		FaceOverlayHelper.width = width;
		FaceOverlayHelper.height = height;
	}

	/** Draws the faces over a cleared overlay and returns it; null before init. */
	public static synchronized Bitmap drawFaces(Camera.Face[] faces)
	{
		if (width <= 0 || height <= 0)
			return null;
		// The bitmap is reused across calls and made again only when it is missing, recycled or of
		// another size.
		if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() != width || bitmap.getHeight() != height)
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Clearing first keeps faces from earlier calls off the overlay.
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		RectF rect = new RectF();
		for (Camera.Face face : faces)
		{
			rect.set(face.rect);
			matrix.mapRect(rect);
			canvas.drawRect(rect, paint);
		}
		return bitmap;
	}

	/** Drops the overlay; the next drawFaces after init starts a new one. */
	public static synchronized void clear()
	{
		bitmap = null;
		width = 0;
		height = 0;
	}
}

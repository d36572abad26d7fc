/*
 * Base class for the overlay. addView builds the view through createView and attaches it, the post
 * helpers schedule work on a given view, and cleanUp detaches it. Only the latest view from
 * addView is remembered, and cleanUp forgets it even when it has no parent.
 */
package com.rd.recorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

/**
 * The on-screen display that the camera view lays over the preview and hands to the recorder while
 * recording. The app gives one through RecorderManager.setOSDBuilder and supplies its view and
 * its image.
 */
public abstract class OSDBuilder
{
	private View view;

	/** Creates the overlay view. */
	protected abstract View createView(Context context);

	/**
	 * Redraws the overlay and returns its image for the recorder, or null for none; bounds may be
	 * narrowed to the part of the frame that the image covers.
	 */
	public abstract Bitmap refreshOSD(View view, boolean recording, Rect bounds);

	/** Adds the overlay to the parent, filling it or at its own size. */
	public View addView(ViewGroup parent, boolean fillParent)
	{
		// The same value serves as both width and height.
		int size = fillParent ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
		view = createView(parent.getContext());
		parent.addView(view, new ViewGroup.LayoutParams(size, size));
		return view;
	}

	public void post(View view, Runnable task)
	{
		view.post(task);
	}

	public void postDelayed(View view, Runnable task, long delayMillis)
	{
		view.postDelayed(task, delayMillis);
	}

	public void removeCallbacks(View view, Runnable task)
	{
		// Unlike post and postDelayed, this accepts a null view and then does nothing.
		if (view != null)
			view.removeCallbacks(task);
	}

	/** Removes the overlay from its parent. */
	public void cleanUp()
	{
		if (view != null && view.getParent() instanceof ViewGroup)
			((ViewGroup) view.getParent()).removeView(view);
		// Forgetting the view afterwards makes a second cleanUp do nothing.
		view = null;
	}
}

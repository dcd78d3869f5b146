package com.fenlatro.mobile.tripjournal.common;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;

/**
 * Puts the screen's background on its root layout: the first for portrait, the second (when given)
 * for landscape.
 */
public class OrientationDecorator {

	private final int[] backgrounds;
	private final int layoutId;

	/**
	 * @param backgrounds the drawable ids, portrait first
	 * @param layoutId the id of the root layout
	 */
	public OrientationDecorator(int[] backgrounds, int layoutId) {
		this.backgrounds = backgrounds;
		this.layoutId = layoutId;
	}

	/**
	 * Sets the background for the current orientation.
	 */
	public void decorate(Activity activity) {
		View layout = activity.findViewById(layoutId);
		if (layout == null || backgrounds == null || backgrounds.length == 0) {
			return;
		}
		boolean landscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		layout.setBackgroundResource(landscape && backgrounds.length > 1 ? backgrounds[1] : backgrounds[0]);
	}
}

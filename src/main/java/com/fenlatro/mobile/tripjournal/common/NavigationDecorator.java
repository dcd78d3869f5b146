package com.fenlatro.mobile.tripjournal.common;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * Shows a screen's title and the button to the next screen.
 */
public class NavigationDecorator {

	/**
	 * A screen that can be navigated to.
	 */
	public static class NavigationItem {

		/**
		 * Asked before the navigation starts.
		 */
		public interface Callback {
			/**
			 * @return false to stop the navigation
			 */
			boolean beforeStartNavigation();
		}

		/**
		 * The screen to start; an intent naming no screen (IntentFactory.PREVIOUS_SCREEN_INTENT)
		 * goes back.
		 */
		public Intent targetIntent;

		/**
		 * The label of the button.
		 */
		public String targetLabel;

		/**
		 * Optional, asked before the navigation starts.
		 */
		public Callback navigationCallback;
	}

	private final String title;
	private final NavigationItem nextItem;

	/**
	 * @param title the screen title
	 * @param nextItem the next screen, or null
	 */
	public NavigationDecorator(String title, NavigationItem nextItem) {
		this.title = title;
		this.nextItem = nextItem;
	}

	/**
	 * Sets the title and adds the button of the next screen to the root layout.
	 */
	public void decorate(final Activity activity, int layoutId) {
		activity.setTitle(title);
		View layout = activity.findViewById(layoutId);
		if (nextItem == null || !(layout instanceof ViewGroup)) {
			return;
		}
		Button nextButton = new Button(activity);
		nextButton.setText(nextItem.targetLabel);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				navigate(activity, nextItem);
			}
		});
		((ViewGroup) layout).addView(nextButton);
	}

	/**
	 * Starts the item's screen, or goes back when its intent names no screen, unless its callback
	 * stops it.
	 */
	private static void navigate(Activity activity, NavigationItem item) {
		if (item.navigationCallback != null && !item.navigationCallback.beforeStartNavigation()) {
			return;
		}
		if (item.targetIntent.getComponent() == null && item.targetIntent.getAction() == null) {
			activity.finish();
		} else {
			activity.startActivity(item.targetIntent);
		}
	}
}

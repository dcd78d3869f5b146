/*
 * Opens ErrorMessageActivity with a string resource id as its message extra, then finds the views
 * by their place in the content layout and checks the shown text and that OK finishes the screen.
 */
package com.fenlatro.mobile.tripjournal.common;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.fenlatro.mobile.tripjournallite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ErrorMessageActivityTest {

	@Test
	public void showsTheGivenMessageAndOkCloses() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ErrorMessageActivity.class);
		intent.putExtra(ErrorMessageActivity.MESSAGE_KEY, R.string.billing_service_unavailable);
		ActivityController<ErrorMessageActivity> controller = Robolectric.buildActivity(ErrorMessageActivity.class, intent).setup();
		ErrorMessageActivity activity = controller.get();

		// The test relies on the layout order: the content's first child holds the message at
		// index 0 and the OK button at index 1, and reordering the layout breaks these casts.
		ViewGroup content = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		TextView message = (TextView) content.getChildAt(0);
		assertEquals(activity.getString(R.string.billing_service_unavailable), message.getText().toString());
		Button ok = (Button) content.getChildAt(1);
		ok.performClick();
		assertTrue(activity.isFinishing());
	}
}

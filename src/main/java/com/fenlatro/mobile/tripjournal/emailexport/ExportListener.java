/*
 * Observer that turns export notifications into changes on a popup layout. update may be called
 * from the export thread, so its work is posted to the handler given at construction. Only
 * ExportListenerInfo payloads are handled. Progress messages set the action name and progress
 * value. Every other type switches the popup to its finished state through showDonePopup and
 * writes a success, error or cancel message.
 */
package com.fenlatro.mobile.tripjournal.emailexport;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenlatro.mobile.tripjournallite.R;

import java.text.MessageFormat;
import java.util.Observable;
import java.util.Observer;

public class ExportListener implements Observer
{
	/**
	 * Root of the popup; every view this class changes is found inside it by id.
	 */
	private View layoutToUpdate;

	private Handler threadHandler;

	/**
	 * Used to resolve string resources when building formatted error messages.
	 */
	private Context context;

	/**
	 * Listener constructor.
	 * 
	 * @param layoutToUpdate
	 *            layout to dynamically be updated
	 * @param threadHandler
	 *            the handler through which the update will be done
	 */
	public ExportListener(final View layoutToUpdate, final Handler threadHandler, final Context context)
	{
		this.layoutToUpdate = layoutToUpdate;
		this.threadHandler = threadHandler;
		this.context = context;
	}

	/**
	 * Update the layout dynamically based on the information passed by the
	 * Observable object.
	 * 
	 * @param observable
	 *            the information coming from the Observable instance
	 * @param data
	 *            data passed by the Observable object
	 */
	public void update(final Observable observable, final Object data)
	{
		// Views are changed only inside the posted runnable, so the handler is expected to run on
		// the thread that owns the popup's views.
		threadHandler.post(new Runnable()
		{
			public void run()
			{
				// Any other kind of data is silently ignored.
				if (data instanceof ExportListenerInfo)
				{
					ExportListenerInfo sentInfo = (ExportListenerInfo) data;
					TextView actionTextView = (TextView) layoutToUpdate.findViewById(R.id.kmz_export_action_name);
					TextView progressTextView = (TextView) layoutToUpdate.findViewById(R.id.kmz_export_progress_value);
					TextView successMessageTextView = (TextView) layoutToUpdate.findViewById(R.id.kmz_export_done_message);

					switch (sentInfo.getType())
					{
						case ExportListenerInfo.TYPE_PROGRESS:
							String actionName = sentInfo.getActionName();
							String progressValue = sentInfo.getProgressValue();
							actionTextView.setText(actionName);
							progressTextView.setText(progressValue);
							break;
						case ExportListenerInfo.TYPE_SUCCESS:
							showDonePopup();
							successMessageTextView.setText(R.string.KmzExportDone_success);
							break;
						case ExportListenerInfo.TYPE_EXCEPTION:
							showDonePopup();
							// The resource id from the info is shown as the error text.
							successMessageTextView.setText(sentInfo.getStringResourceId());
							successMessageTextView.setTextColor(Color.parseColor("#64231C"));
							break;
						case ExportListenerInfo.TYPE_EXCEPTION_MESSAGE:
							showDonePopup();
							// The resource text named by the info becomes the single argument of
							// the localized exception pattern.
							String message = MessageFormat.format(context.getText(R.string.KmzExportListener_exception_format).toString(),
									context.getText(sentInfo.getStringResourceId()).toString());
							successMessageTextView.setText(message);
							successMessageTextView.setTextColor(Color.parseColor("#64231C"));
							break;
						case ExportListenerInfo.TYPE_INTERRUPTION:
							showDonePopup();
							successMessageTextView.setText(R.string.Export_process_canceled);
							break;
						// Unknown types are shown like TYPE_EXCEPTION: finished popup, resource
						// text and error color.
						default:
							showDonePopup();
							successMessageTextView.setText(sentInfo.getStringResourceId());
							successMessageTextView.setTextColor(Color.parseColor("#64231C"));
							break;
					}
				}
			}
		});
	}

	/**
	 * Show end export popup and hide progress.
	 */
	private void showDonePopup()
	{
		// Hides the progress text, action name, progress bar and cancel button, and shows the
		// message and OK button, so the user can only confirm.
		TextView actionTextView = (TextView) layoutToUpdate.findViewById(R.id.kmz_export_action_name);
		TextView progressTextView = (TextView) layoutToUpdate.findViewById(R.id.kmz_export_progress_value);
		ProgressBar popupProgressBar = (ProgressBar) layoutToUpdate.findViewById(R.id.kmz_export_progress_bar);
		TextView successMessageTextView = (TextView) layoutToUpdate.findViewById(R.id.kmz_export_done_message);
		Button cancelButton = (Button) layoutToUpdate.findViewById(R.id.kmz_export_cancel_button);
		Button okButton = (Button) layoutToUpdate.findViewById(R.id.kmz_export_ok_button);

		progressTextView.setVisibility(TextView.INVISIBLE);
		actionTextView.setVisibility(TextView.INVISIBLE);
		popupProgressBar.setVisibility(ProgressBar.INVISIBLE);

		successMessageTextView.setVisibility(TextView.VISIBLE);
		cancelButton.setVisibility(Button.INVISIBLE);
		okButton.setVisibility(Button.VISIBLE);
	}

}

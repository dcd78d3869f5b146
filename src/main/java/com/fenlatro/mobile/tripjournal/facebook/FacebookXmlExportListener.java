/*
 * Listens for export progress and turns each ExportListenerInfo notification into changes on the
 * inherited export screen views. The view changes are wrapped in a Runnable posted to
 * threadHandler, so they run on that handler's thread rather than on whichever thread notified the
 * Observable. The info type picks the layout. Success or interruption opens the done popup with a
 * message, and the two exception types go to the inherited error setters. TYPE_EXPORT_XML shows
 * the XML icon, its progress bar and the file size, while CREATING_XML_FILE leaves only the
 * connect spinner and a status text.
 */
package com.fenlatro.mobile.tripjournal.facebook;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.fenlatro.mobile.tripjournal.exporter.ExportListenerInfo;
import com.fenlatro.mobile.tripjournal.exporter.ItemExportListener;
import com.fenlatro.mobile.tripjournallite.R;

import java.text.MessageFormat;
import java.util.Observable;

public class FacebookXmlExportListener extends ItemExportListener {

	
	public FacebookXmlExportListener(View layout, Handler threadHandler,
			Context context) {
		super(layout, threadHandler, context);
	}

	@Override
	public void update(Observable observable, final Object data) {
		// Called on the notifying thread before the Runnable is posted, so it runs ahead of every
		// view change below.
		initViews();
        threadHandler.post(new Runnable() {
            @Override
            public void run() {
                // Data of any other class, and any type not matched by a case, leaves the views
                // unchanged.
                if (data instanceof ExportListenerInfo) {
                    ExportListenerInfo sentInfo = (ExportListenerInfo) data;
                    switch (sentInfo.getType()) {
                        case ExportListenerInfo.TYPE_SUCCESS:
                            displayDonePopup();
                            doneMessageTextView.setText(R.string.Picasa_export_done_success);
                            break;
                        // The plain exception case uses the inherited default error text, while
                        // the message case passes the info along so its own message can be used.
                        case ExportListenerInfo.TYPE_EXCEPTION:
                            setErrMessage();
                            break;
                        case ExportListenerInfo.TYPE_MESSAGE_EXCEPTION:
                            setErrorMessage(sentInfo);
                            break;
                        case ExportListenerInfo.TYPE_EXPORT_XML:
                            Drawable drawable = sentInfo.getDrawable();
                            // Moved to the front of its parent's drawing order so the icon is
                            // drawn above overlapping siblings.
                            xmlExportIcon.bringToFront();
                            photoFrame.setVisibility(View.INVISIBLE);
                            xmlExportIcon.setVisibility(View.VISIBLE);
                            photoThumb.setVisibility(View.INVISIBLE);
                            xmlExportIcon.setBackgroundDrawable(drawable);
                            uploadProgressBar.setVisibility(View.INVISIBLE);
                            videoFrame.setVisibility(View.INVISIBLE);
                            connectProgressBar.setVisibility(View.INVISIBLE);
                            exportProgressBar.setVisibility(View.INVISIBLE);
                            progressTextView.setVisibility(View.INVISIBLE);
                            // In this state the XML progress bar is the only progress bar left
                            // visible.
                            exportXmlProgressBar.setVisibility(View.VISIBLE);
                            exportingPhotos.setText(context.getText(R.string.Picasa_export_exporting_photos).toString());
                            progressPhotoLabel.setVisibility(View.INVISIBLE);
                            photoIndexTextView.setVisibility(View.INVISIBLE);
                            exportingPhotos.setText(context.getString(R.string.Exporting_xml));
                            exportedSizeTextView.setVisibility(View.INVISIBLE);
                            photoNameAndSizeTextView.setVisibility(View.VISIBLE);
                            // The cast holds only when the parent supplies margin-capable layout
                            // params; the 250 top margin is in pixels and pushes the name-and-size
                            // line down.
                            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) photoNameAndSizeTextView.getLayoutParams();
                            mlp.topMargin = 250;
                            photoNameAndSizeTextView.setLayoutParams(mlp);
                            // The resource pattern gets the Trip_xml label as argument {0} and the
                            // size carried by the info as argument {1}.
                            photoNameAndSizeTextView.setText(MessageFormat.format(context.getText(R.string.Picasa_export_name_size_format).toString(), context.getString(R.string.Trip_xml), sentInfo.getPhotoSize()));
                            break;
                        case ExportListenerInfo.TYPE_XML_EXPORT_INTERRUPTION:
                            displayDonePopup();
                            // Unlike the success case, the text comes from the info's error
                            // message and is drawn in a fixed color.
                            doneMessageTextView.setText(sentInfo.getErrorMessage());
                            doneMessageTextView.setTextColor(Color.parseColor("#64231c"));
                            break;
                        // Shown while the XML file is being built; every progress view is hidden
                        // except the connect spinner.
                        case ExportListenerInfo.CREATING_XML_FILE:
                            photoFrame.setVisibility(View.INVISIBLE);
                            exportXmlProgressBar.setVisibility(View.INVISIBLE);
                            photoThumb.setVisibility(View.INVISIBLE);
                            exportProgressBar.setVisibility(View.INVISIBLE);
                            xmlExportIcon.setVisibility(View.INVISIBLE);
                            uploadProgressBar.setVisibility(View.INVISIBLE);
                            videoFrame.setVisibility(View.INVISIBLE);
                            progressPhotoLabel.setVisibility(View.INVISIBLE);
                            photoIndexTextView.setVisibility(View.INVISIBLE);
                            progressTextView.setVisibility(View.INVISIBLE);
                            // The status line shows whatever text the info carries in its error
                            // message field.
                            exportingPhotos.setText(sentInfo.getErrorMessage());
                            exportedSizeTextView.setVisibility(View.INVISIBLE);

                            connectProgressBar.setVisibility(View.VISIBLE);
                            photoNameAndSizeTextView.setVisibility(View.INVISIBLE);
                            break;
                    }
                }
            }
        });
	}
	

}

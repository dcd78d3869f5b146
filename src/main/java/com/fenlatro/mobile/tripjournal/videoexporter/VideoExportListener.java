/*
 * Observer that turns export events into screen changes. update() calls initViews, then posts the
 * work to threadHandler, so views change on that handler's thread rather than the caller's. The
 * event type selects the result. Progress shows the upload bar and video frame, hides the other
 * indicators, sets the uploading text and the thumbnail. Success and interruption open the done
 * popup with their own message, and both exception types go to setErrorMessage. Data that is not
 * an ExportListenerInfo is ignored, as are unknown types.
 */
package com.fenlatro.mobile.tripjournal.videoexporter;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.fenlatro.mobile.tripjournal.exporter.ExportListenerInfo;
import com.fenlatro.mobile.tripjournal.exporter.ItemExportListener;
import com.fenlatro.mobile.tripjournallite.R;

import java.util.Observable;

public class VideoExportListener extends ItemExportListener {

    public VideoExportListener(View layoutToUpdate, Handler handler, Context context) {
        super(layoutToUpdate, handler, context);
    }

    @Override
    public void update(Observable observable, final Object data) {
        // Views are resolved before posting, so the posted runnable works with the views found at
        // the moment of notification.
        initViews();

        threadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (data instanceof ExportListenerInfo) {
                    ExportListenerInfo sentInfo = (ExportListenerInfo) data;

                    switch (sentInfo.getType()) {
                        case ExportListenerInfo.TYPE_PROGRESS: // upload in progress
                            xmlExportIcon.setVisibility(View.INVISIBLE);
                            connectProgressBar.setVisibility(View.INVISIBLE);
                            videoFrame.setVisibility(View.VISIBLE);
                            uploadProgressBar.setVisibility(View.VISIBLE);
                            exportProgressBar.setVisibility(View.INVISIBLE);
                            progressTextView.setVisibility(View.INVISIBLE);
                            exportingPhotos.setText(context.getString(R.string.Uploading_video));
                            setImage(sentInfo);
                            break;
                        case ExportListenerInfo.TYPE_SUCCESS: // export finished
                            displayDonePopup();
                            doneMessageTextView.setText(R.string.Picasa_export_done_success);
                            break;
                        case ExportListenerInfo.TYPE_EXCEPTION: // error
                            setErrorMessage(sentInfo);
                            break;
                        // Plain and message-carrying exceptions share one handler, which decides
                        // how to read the message from the event.
                        case ExportListenerInfo.TYPE_MESSAGE_EXCEPTION: // error with message text or string resource
                            setErrorMessage(sentInfo);
                            break;
                        case ExportListenerInfo.TYPE_INTERRUPTION: // export canceled
                            displayDonePopup();
                            doneMessageTextView.setText(R.string.Export_process_canceled);
                            break;
                        default:
                            break;
                    }
                }
            }
        });
    }

    /**
     * Shows a ready-made error text in the done popup, in the same way as the success and cancel
     * cases.
     */
    protected void setErrMessage(String errorMessage) {
        displayDonePopup();
        doneMessageTextView.setText(errorMessage);
    }
}

/*
 * Turns export notifications into changes on the export screen. update receives an
 * ExportListenerInfo from the observed exporter and posts a Runnable to the handler, so the views
 * change on that handler's thread and not on the caller's. Progress events refresh the bars,
 * labels and thumbnail. Success and cancellation open the done popup with a message, and the two
 * error types go to the inherited error setters.
 */
package com.fenlatro.mobile.tripjournal.albumexporter;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.fenlatro.mobile.tripjournal.exporter.ExportListenerInfo;
import com.fenlatro.mobile.tripjournal.exporter.ItemExportListener;
import com.fenlatro.mobile.tripjournallite.R;

import java.text.MessageFormat;
import java.util.Observable;

/**
 * Listener used to notify the export display progress
 * 
 * 
 */
public class AlbumExportListener extends ItemExportListener
{

    /**
     * Hands the layout, handler and context to the parent, which holds the view fields and
     * threadHandler used below.
     */
    public AlbumExportListener(final View layoutToUpdate, Handler handler, Context context)
    {
        super(layoutToUpdate, handler, context);
    }


    /**
     * Called for each observer notification. data is final because the posted Runnable reads it
     * later. A payload that is not an ExportListenerInfo, or a type not matched below, changes
     * nothing.
     */
    @Override
    public void update(Observable observable, final Object data)
    {
        initViews();
        // View changes must run on the handler's thread, so the whole update is posted rather than
        // done directly.
        threadHandler.post(new Runnable()
        {
            public void run()
            {
                if (data instanceof ExportListenerInfo)
                {
                    ExportListenerInfo sentInfo = (ExportListenerInfo) data;

                    switch (sentInfo.getType())
                    {
                    // One per-photo step: the upload and connecting bars are hidden and the export
                    // bar, photo frame and text fields are shown, so the screen ends in photo mode
                    // whatever it showed before.
                    case ExportListenerInfo.TYPE_PROGRESS:
                        //hide the uploading progress bar
                        uploadProgressBar.setVisibility(View.INVISIBLE);
                        
                        photoFrame.setVisibility(View.VISIBLE);
                        videoFrame.setVisibility(View.INVISIBLE);

                        // hide the connecting progress bar
                        connectProgressBar.setVisibility(View.INVISIBLE);
                        exportProgressBar.setVisibility(View.VISIBLE);
                        exportXmlProgressBar.setVisibility(View.INVISIBLE);

                        progressTextView.setVisibility(View.VISIBLE);
                        exportingPhotos.setText(context
                                .getText(R.string.Picasa_export_exporting_photos).toString());
                        progressPhotoLabel.setVisibility(View.VISIBLE);
                        // MessageFormat fills the resource pattern with the percent, and the same
                        // value drives the export bar.
                        progressTextView.setText(MessageFormat.format(
                                context.getText(R.string.Picasa_export_progress_format).toString(),
                                sentInfo.getPercentProgress()));
                        exportProgressBar.setProgress(sentInfo.getPercentProgress());
                        
                        // The exporter marks a photo skipped when its data could not be read or
                        // its processing failed; the skipped pattern gets the same name and size
                        // arguments.
                        if(sentInfo.isSkipped()){
                            photoNameAndSizeTextView.setText(MessageFormat.format(
                                    context.getText(R.string.Picasa_export_skipped_name_size_format).toString(),
                                    sentInfo.getPhotoName(), sentInfo.getPhotoSize()));  
                        }
                        else{
                            photoNameAndSizeTextView.setText(MessageFormat.format(
                                    context.getText(R.string.Picasa_export_name_size_format)
                                            .toString(), sentInfo.getPhotoName(), sentInfo
                                            .getPhotoSize()));    
                        }
                        photoIndexTextView.setVisibility(View.VISIBLE);
                        // Shows the photo's one-based index against the total, e.g. 3 and 7 from
                        // the exporter.
                        photoIndexTextView.setText(MessageFormat.format(
                                context.getText(R.string.Picasa_export_photo_number_format)
                                        .toString(), sentInfo.getPhotoIndex(), sentInfo
                                        .getNoPhotos()));
                        exportedSizeTextView.setVisibility(View.VISIBLE);
                        exportedSizeTextView.setText(MessageFormat.format(
                                context.getText(R.string.Picasa_export_exported_format).toString(),
                                sentInfo.getExportedSize()));
                        // Thumbnail display is left to the parent, which takes it from sentInfo.
                        setImage(sentInfo);
                        break;

                    // Success and cancellation share the done popup and differ only in the message
                    // resource.
                    case ExportListenerInfo.TYPE_SUCCESS:
                        displayDonePopup();
                        
                        doneMessageTextView.setText(R.string.Picasa_export_done_success);
                        break;
                    // TYPE_EXCEPTION uses the no-argument error setter, while
                    // TYPE_MESSAGE_EXCEPTION passes the whole info to setErrorMessage.
                    case ExportListenerInfo.TYPE_EXCEPTION:
                        setErrMessage();
                        break;
                    case ExportListenerInfo.TYPE_MESSAGE_EXCEPTION:
                        setErrorMessage(sentInfo);
                        break;    
                    case ExportListenerInfo.TYPE_INTERRUPTION:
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

}

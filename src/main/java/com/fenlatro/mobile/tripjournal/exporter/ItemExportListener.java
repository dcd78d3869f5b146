/*
 * Holds the views of an export progress panel and offers helpers that switch it between its
 * exporting and done states, show a thumbnail and print error text. It is registered as an
 * Observer of an exporter, whose notifications reach update; the base update ignores them, so a
 * subclass overrides it to read the ExportListenerInfo and call these helpers. The view fields
 * stay null until initViews runs against layoutToUpdate, and the constructor does not call it, so
 * a subclass must call initViews before any helper that touches those fields.
 */
package com.fenlatro.mobile.tripjournal.exporter;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlatro.mobile.tripjournal.common.CleanupUtils;
import com.fenlatro.mobile.tripjournallite.R;

import java.text.MessageFormat;
import java.util.Observable;
import java.util.Observer;

/**
 * Used to notify the UI about export's progress.
 *
 */
public class ItemExportListener implements Observer {

	/**
	 * Root view that every findViewById lookup in this class searches; an id missing from it
	 * leaves the matching field null.
	 */
	protected View layoutToUpdate;
    protected Context context;

    protected TextView progressTextView;
	protected TextView progressPhotoLabel;
	protected TextView exportingPhotos;
	protected ProgressBar exportProgressBar;
	protected ProgressBar exportXmlProgressBar;
	protected ProgressBar connectProgressBar;
	protected ImageView photoThumb;
	protected ImageView photoFrame;
	protected ImageView videoFrame;
	protected ImageView xmlExportIcon;
	
	protected TextView photoNameAndSizeTextView;
	
    
	/**
	 * Not used by the methods here; Observable calls update on whatever thread calls
	 * notifyObservers, so view changes made from update may need to be posted through this
	 * handler.
	 */
	protected Handler threadHandler;

	protected TextView photoIndexTextView;

	protected TextView exportedSizeTextView;

	protected TextView doneMessageTextView;

	protected ProgressBar uploadProgressBar;

	protected ImageView popupBackground;
	/**
	 * Binds each view field by id inside layoutToUpdate; the helpers below dereference these
	 * fields without null checks, so this must run first.
	 */
	protected void initViews() {
	    progressTextView = (TextView) layoutToUpdate.findViewById(R.id.export_progress_percentage_text_view);
        progressPhotoLabel = (TextView) layoutToUpdate.findViewById(R.id.export_progress_photos_label);
        exportingPhotos = (TextView) layoutToUpdate.findViewById(R.id.export_exporting_photos_text_view);
        exportProgressBar = (ProgressBar) layoutToUpdate.findViewById(R.id.export_progress_bar);
        exportXmlProgressBar = (ProgressBar) layoutToUpdate.findViewById(R.id.xml_export_progress_bar);
        connectProgressBar = (ProgressBar) layoutToUpdate.findViewById(R.id.export_connect_progress);
        
        photoThumb = (ImageView) layoutToUpdate.findViewById(R.id.export_thumb_image_view);
        photoFrame = (ImageView) layoutToUpdate.findViewById(R.id.export_thumb_frame);
        xmlExportIcon = (ImageView) layoutToUpdate.findViewById(R.id.xml_export_icon_image_view);
        
        photoNameAndSizeTextView = (TextView) layoutToUpdate.findViewById(R.id.export_current_photo_name_text_view);
        photoIndexTextView = (TextView) layoutToUpdate.findViewById(R.id.export_progress_no_photos_textview);
        exportedSizeTextView = (TextView) layoutToUpdate.findViewById(R.id.export_progress_size_textview);
    
        doneMessageTextView = (TextView) layoutToUpdate.findViewById(R.id.export_done_message);
        uploadProgressBar = (ProgressBar) layoutToUpdate.findViewById(R.id.upload_progress_bar);	
        videoFrame = (ImageView) layoutToUpdate.findViewById(R.id.video_frame);
        popupBackground = (ImageView) layoutToUpdate.findViewById(R.id.export_progress_background_image_view);
	}
	
	/**
	 * Only stores its arguments; no view lookup happens here.
	 */
	public ItemExportListener(View layoutToUpdate, Handler handler, Context context) {
		this.layoutToUpdate = layoutToUpdate;
		this.threadHandler = handler;
		this.context = context;
	}

	/**
	 * Receives the export's progress; does nothing here, subclasses react to it.
	 * @param o 
	 * 			- the observed exporter
	 * @param item 
	 * 			- a ExportListenerInfo object, containing info regarding the current state of the export.
	 */
	@Override
	public void update(Observable o, final Object item) {
	}




	/**
	 * UI updates to be made when the export is done. 
	 */
	protected void displayDonePopup() {
        // Both layouts are looked up again on each call instead of being cached in fields.
        RelativeLayout exportingRelativeLayout = (RelativeLayout) layoutToUpdate.findViewById(R.id.export_progress_exporting_relative_layout);
        RelativeLayout doneRelativeLayout = (RelativeLayout) layoutToUpdate.findViewById(R.id.export_progress_done_relative_layout);
        // INVISIBLE rather than GONE keeps the space of the exporting layout reserved while the
        // done layout is shown.
        exportingRelativeLayout.setVisibility(View.INVISIBLE);
        doneRelativeLayout.setVisibility(View.VISIBLE);
    }
	
	/**
	 * Show a thumbnail (if one exists) in export panel
	 * @param sentInfo
	 * 			- the object sent by the exporter, it contains the needed thumbnail bitmap
	 */
	protected void setImage(ExportListenerInfo sentInfo) {
		// The cast requires the current drawable to be a BitmapDrawable or null; it is handed to
		// CleanupUtils.recycleDrawable before the new thumbnail replaces it.
		CleanupUtils.recycleDrawable((BitmapDrawable)photoThumb.getDrawable(),true);
        photoThumb.setImageBitmap(sentInfo.getPhotoThumb());
	}
	

	protected void setErrorMessage(ExportListenerInfo sentInfo){
		// Switches to the done layout first so the message is written into the panel that is
		// visible.
		displayDonePopup();
		// Both sources may apply: a positive resource id sets the text, and a non-null error
		// message then overwrites it, so with resource id 42 and message "timeout" the view ends
		// showing "timeout".
		if (sentInfo.getStringResource() > 0) {
			doneMessageTextView.setText(context.getText(sentInfo.getStringResource()).toString());
		}
		if (sentInfo.getErrorMessage() != null) {
			doneMessageTextView.setText(sentInfo.getErrorMessage());
		}
		
        doneMessageTextView.setTextColor(0xFF64231C);
	}
	
	protected void setXmlExportErrorMessage(){
		
	}

	protected void setErrMessage(){
		displayDonePopup();
		// The fixed English hint is passed to MessageFormat as argument 0 of the localized
		// pattern.
		String message = context.getText(R.string.Picasa_export_exception_message_format).toString();
        doneMessageTextView.setText(MessageFormat.format(message, "Please check your internet connection and log out and log in again."));
        doneMessageTextView.setTextColor(0xFF64231C);
	}
	
	protected void changePopupBackground(int drawable, int width, int height, int topMargin ){
		// Resizes and offsets the background, swaps in the given drawable resource, then recycles
		// the thumbnail drawable as setImage does; the layout params must be MarginLayoutParams or
		// the cast throws.
		ViewGroup.LayoutParams params = popupBackground.getLayoutParams();
		ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) popupBackground.getLayoutParams();
		params.width = width;
		params.height = height;
		marginParams.topMargin = topMargin;
		popupBackground.setLayoutParams(params);
		popupBackground.setLayoutParams(marginParams);
		Drawable photoFrameDrawable = context.getResources().getDrawable(drawable);
		popupBackground.setBackgroundDrawable(photoFrameDrawable);
		CleanupUtils.recycleDrawable((BitmapDrawable)photoThumb.getDrawable(), true);
	}
}

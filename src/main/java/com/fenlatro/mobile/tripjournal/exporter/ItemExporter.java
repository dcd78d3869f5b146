package com.fenlatro.mobile.tripjournal.exporter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fenlatro.mobile.tripjournal.common.CleanupUtils;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.model.MediaExport;
import com.fenlatro.mobile.tripjournal.model.Picture;
import com.fenlatro.mobile.tripjournal.model.Trip;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.photo.image.gallery.TripMiniThumbFile;
import com.fenlatro.mobile.tripjournallite.R;

import java.util.Observable;

/**
 * Plugin export mechanism implementations must extend this class.
 * Provides the methods and data necessary for implementing the export.
 * The mechanism is run in a separate thread, so all the complicated work
 * can be performed there. To communicate info about the progress of the export
 * the observer pattern is used.
 * 
 *
 * @param <T>			-	export client class
 */
public abstract class ItemExporter<T extends ItemUploadClient, U extends ItemExportContext> extends Observable{
	
	public static final String EXPORT_MEDIA = "export_media";
    public static final String PHOTO_UPLOAD_TYPE = "PHOTO";
    public static final String VIDEO_UPLOAD_TYPE = "VIDEO";
    public static final String TRIP_UPLOAD_TYPE = "TRIP";
    public static final String FACEBOOK_XML_UPLOAD_TYPE = "FACEBOOK_XML";
    public static final String EXPORT_XML = "export_xml;";
    public static final int KILO_BYTE = 1024;
    public static final String NR_PICS_TO_EXPORT = "nr_pics"; 
    public static final String IS_PUBLIC_MEDIA = "public";

    public static final String TAG = "ItemExporter";
    
    protected T uploadClient;
    protected TripMiniThumbFile thumbFile;
    
    /**
     * Used to forcefully interrupt the export(set this to true and the export 
     * will not continue at the next opportunity)
     */
    protected boolean stopIt=false;
    
    protected Trip trip;
    
    protected AuthenticationManager<T> authenticator;
    

    /**
     * We have to implement this if the export is to begin.  
     * @param context
     * 			- the context
     * @param tripId
     * 			- the identifier of the trip to be exported
     * @param exportContext
     * 			- a ItemExportContext object which contains information regarding the export
     */
	public abstract void export(Context context, int tripId, U exportContext) throws Exception;

	protected abstract void prepareExport(Context context, Trip trip, U exportContext) throws Exception;
	
    /**
	  * Get the current export type
	  */
	protected abstract ExportType getExportType();
	
	/**
	 * Sends the same code 3 as the String overload, so observers treat both as errors. Only the
	 * source of the text differs.
	 */
	protected void notifyError(int resourceId) {
		ExportListenerInfo listenerInfo = new ExportListenerInfo(resourceId, ExportListenerInfo.TYPE_MESSAGE_EXCEPTION);
		// Observable only notifies when the changed flag is set, and notifyObservers clears it
		// again. Every notification here therefore needs its own setChanged call.
		setChanged();
		notifyObservers(listenerInfo);
	}
    
	/**
	 * Display an error message
	 * @param errorMessage
	 * 			- the error message to be displayed to the user
	 */
	
	public  void notifyError(String errorMessage) {
		ExportListenerInfo listenerInfo = new ExportListenerInfo(errorMessage, ExportListenerInfo.TYPE_MESSAGE_EXCEPTION);
		setChanged();
		notifyObservers(listenerInfo);
	}
	
	protected  void notifyErrorXmlExport(String errorMessage) {
		// Code 6 separates XML export errors from the code 3 used by the other error
		// notifications.
		ExportListenerInfo listenerInfo = new ExportListenerInfo(errorMessage, ExportListenerInfo.TYPE_XML_EXPORT_INTERRUPTION);
		setChanged();
		notifyObservers(listenerInfo);
	}
	
	/**
	 * Display an internet error message
	 * @param e
	 * 			- a Throwable object
	 */
	public void notifyError(Throwable e) {
		LoggingUtil.e(TAG, "Exception occurred", e);
		// The Internet_connection_problem text is attached whatever the type of the throwable.
		ExportListenerInfo listenerInfo = new ExportListenerInfo(e);
        listenerInfo.setStringResource(R.string.Internet_connection_problem);
        setChanged();
		notifyObservers(listenerInfo);
	}
	
	/**
	 * Mark a picture as being exported   
	 * @param context
	 * 			- the context
	 * @param tripId
	 * 			- the identifier of the trip to be exported
	 * @param photo
	 * 			- the picture entity
	 * @param exportType
	 * 			- the type of export
	 * @param additionalInfo
	 * 			- additional information regarding the export
	 * @param uploadType
	 * 			- upload type ( PHOTO or VIDEO)
	 * @param isPublic
	 * 			- true if the photo is public
	 * @param name
	 * 			- the name of the photo
	 */
    protected  void markExported(Context context, int tripId, Picture photo, ExportType exportType, String additionalInfo, String uploadType, boolean isPublic, String name) 
	{
		// One record per exported picture. The account user name is read from AccountStorage at
		// the moment of saving, not when the export started.
		MediaExport mediaExport = new MediaExport();
		mediaExport.setTripId(tripId);
		mediaExport.setPictureId(photo.getId());
		mediaExport.setExportedTo(exportType);
		mediaExport.setWaypointId(photo.getWaypointId());
		mediaExport.setDefaultForWaypoint(photo.isDefaultForWaypoint());
		mediaExport.setAdditionalInformation(additionalInfo);
		String exportAccount = new AccountStorage(context).getAccount(exportType).getUserName();
		mediaExport.setExportAccount(exportAccount);
		mediaExport.setUploadType(uploadType);
		// Privacy is stored as 1 for public and 0 for private.
		mediaExport.setPrivacy(isPublic ? 1 : 0);
		mediaExport.setItemName(name);
		PersistenceClient.getDaoFactory().getMediaExportDao().saveMediaExport(mediaExport);
		
	}
	
    /**
     * Post a message regarding the current progress of the export(used for updating a progress bar).
     */
	protected void updateProgress(int progress, String currentPhotoName, int photoIndex, int noPhotos, double photoSize, double exportedSize, Bitmap thumb, boolean skipped) {
		// Observable calls update() synchronously on the calling thread, which is the export
		// thread. Listeners must post any view changes through a Handler.
		ExportListenerInfo listenerInfo = new ExportListenerInfo(progress, currentPhotoName, photoIndex, noPhotos, photoSize, exportedSize, thumb, skipped);
		setChanged();
		notifyObservers(listenerInfo);
	}
    
	protected void updateProgress(int progress, String currentPhotoName, double fileSize, Bitmap thumb) {
		ExportListenerInfo listenerInfo = new ExportListenerInfo(progress, currentPhotoName, fileSize, thumb);
        setChanged();
		notifyObservers(listenerInfo);
	}

	/**
	 * Show the video's mini thumbnail, if one can be read, while the export is running.
	 */
	protected void updateUI(TripMiniThumbFile thumbFile, Picture video) {
		// If no mini thumbnail can be read, nothing is sent.
		byte[] data = thumbFile.getMiniThumbFromFile(video.getPosition(), null, video.getMiniThumbMagic());
		if (data != null) {
			// decodeByteArray returns null for undecodable data, so hideProgress can receive a
			// null thumbnail.
			Bitmap bmpThumb = BitmapFactory.decodeByteArray(data, 0, data.length);
			// Once the export is stopped, no more progress is posted to the UI.
			if (isRunning()) {
				hideProgress(video.getName(), bmpThumb);
			}
		}
	}

    
	/**
	 * Create a MediaExport entry for the trip.
	 * @param context
	 * 			- the context
	 * @param tripId
	 * 			- the identifier of the trip
	 * @param isPublic
	 * 			- true if the trip is public
	 * @param exportedInfo
	 * 			- additional information regarding the trip to save to the MediaExport
	 * @param tripName
	 * 			- the name of the trip
	 */
	protected void createMediaExportEntryForTrip(Context context, int tripId,
			boolean isPublic, String exportedInfo, String tripName)
	{
		// The lookup key is trip, export type, account user name and TRIP type. An existing entry
		// is only updated with exportedInfo, so isPublic and tripName are written only when the
		// entry is first created.
		MediaExport mediaExport = PersistenceClient.getDaoFactory().getMediaExportDao().getMediaExportForTrip(tripId, getExportType(), 
					new AccountStorage(context).getAccount(getExportType()).getUserName(), TRIP_UPLOAD_TYPE);
		if (mediaExport == null) {
			addMediaExport(context,tripId, getExportType(),
				exportedInfo, TRIP_UPLOAD_TYPE, isPublic, tripName);
		}else {
			updateMediaExport(tripId, getExportType(), 
				new AccountStorage(context).getAccount(getExportType()).getUserName(), TRIP_UPLOAD_TYPE, exportedInfo);
		}
	}
	
	/**
	 * Update a MediaExport entry associated to a trip
	 * @param tripId
	 * 			- the identifier of the trip
	 * @param exportType
	 * 			- the type of export
	 * @param account
	 * 			- the account used for exporting
	 * @param uploadType
	 * 			- the upload type(either PHOTO, VIDEO or TRIP)
	 * @param additionalInfo
	 * 			- additional information regarding the export
	 */
	private void updateMediaExport(int tripId, ExportType exportType, String account, String uploadType, String additionalInfo) {
		PersistenceClient.getDaoFactory().getMediaExportDao().
						updateMediaExport(tripId, 
											exportType,
											account,
											uploadType, 
											additionalInfo);	
	}
	
	/**
	 * Add a MediaExport entry
	 * @param context
	 * 			- the context
	 * @param tripId
	 * 			- the identifier of the trip
	 * @param exportType
	 * 			- the type of export
	 * @param additionalInfo
	 * 			- additional information regarding the export
	 * @param uploadType
	 * 			- the upload type(either PHOTO, VIDEO or TRIP)
	 * @param isPublic
	 * 			- true if the exported entity is public
	 * @param name
	 * 			- "the name of the exported entity
	 */
	private void addMediaExport(Context context, int tripId, ExportType exportType, String additionalInfo, String uploadType, boolean isPublic, String name) {
		// Unlike markExported, no picture or waypoint id is set, because this record describes the
		// whole trip.
		MediaExport mediaExport = new MediaExport();
		mediaExport.setTripId(tripId);
		mediaExport.setExportedTo(exportType);
		mediaExport.setAdditionalInformation(additionalInfo);
		String exportAccount = new AccountStorage(context).getAccount(exportType).getUserName();
		mediaExport.setExportAccount(exportAccount);
		mediaExport.setUploadType(uploadType);
		mediaExport.setPrivacy(isPublic ? 1 : 0);
		mediaExport.setItemName(name);
		PersistenceClient.getDaoFactory().getMediaExportDao().saveMediaExport(mediaExport);
	}
    
	/**
	 * Returns whether the thread must run or not. 
	 * @return
	 * 			- true if it must run, otherwise - false.
	 */
	protected synchronized boolean isRunning() {
		// Synchronized so that the export thread sees a stop requested from another thread.
		// Writers of stopIt must also hold this lock.
		return (!stopIt);
	}
    
	/**
	 * Notifies the UI that the export was successful, so the progress bar's screen can be dismissed. 
	 */
	protected void notifySuccess() {
		// Code 1 marks success for the listeners.
		ExportListenerInfo listenerInfo = new ExportListenerInfo(ExportListenerInfo.TYPE_SUCCESS);
        setChanged();
		notifyObservers(listenerInfo);
	}
    
	
	/**
	 * Cleanup method, must be invoked when the export is done, or prematurely interrupted. 
	 */
	protected void doCleanup() {
		// thumbFile may never have been assigned if the export stopped early.
		if(thumbFile!=null){
    		thumbFile.deactivate();
    	}
    }
    
	/**
	 * Inform the UI that the given file was successfully exported
	 * and set the percentage export bar's display options accordingly.   
	 */
	protected  void hideProgress(String fileName, Bitmap thumb) {
		ExportListenerInfo listenerInfo = new ExportListenerInfo(fileName, thumb);
		setChanged();
		notifyObservers(listenerInfo);
	}
    

    /**
     * Log error, release memory and inform the observers that the export failed. 
     * @param context
     * 			- the context
     * @param photo
     * 			- the current photo being exported
     * @param e
     * 			- throwable object holding information regarding the export's status 
     * @param integerErrorMessage
     * 			- the string resource of the error message
     */
    protected void handleException(Context context, Picture photo, Throwable e, int integerErrorMessage) {
        // Memory is released before observers are told, so the UI reacts after the cleanup has
        // run.
        CleanupUtils.releaseMemory();
        LoggingUtil.e(TAG, e.getMessage(), e);
        notifyError(integerErrorMessage);
    }


    /**
     * Log error, release memory and inform the observers that the export failed. 
     * @param context
     * 			- the context
     * @param photo
     * 			- the current photo being exported
     * @param e
     * 			- throwable object holding information regarding the export's status 
     */
    protected void handleException(Context context, Picture photo, Throwable e) {
        CleanupUtils.releaseMemory();
        LoggingUtil.e(TAG, e.getMessage(), e);
        notifyError(e);
    }
    
    
    /**
     * Log error, release memory and inform the observers that the export failed. 
     * @param context
     * 			- the context
     * @param photo
     * 			- the current photo being exported
     * @param errorMessage
     * 			- the error message to be displayed to the user
     */
    protected void handleException(Context context, Picture photo, String  errorMessage) {
        CleanupUtils.releaseMemory();
        LoggingUtil.e(TAG, errorMessage);
        notifyError(errorMessage);
    }
    
    /**
     * Called from outside the export thread to end a running export.
     */
    public abstract void forceInterruption();
}

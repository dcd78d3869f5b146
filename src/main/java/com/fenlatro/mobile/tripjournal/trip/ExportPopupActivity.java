/*
 * Shows a full-screen progress popup while one item is exported to Facebook, Flickr, Picasa or
 * YouTube. onCreate reads the export options from intent extras, builds an exporter for the
 * service and media type, adds a progress listener and a Facebook XML listener as observers, wires
 * OK and Cancel, and then starts the export on a worker thread. That worker builds a
 * service-specific export context from the same options and passes any exception to the exporter's
 * notifyError. The keyguard is disabled in onStart and re-enabled in onStop.
 */
package com.fenlatro.mobile.tripjournal.trip;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardLock;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.fenlatro.mobile.tripjournal.albumexporter.AlbumExportListener;
import com.fenlatro.mobile.tripjournal.albumexporter.ExportException;
import com.fenlatro.mobile.tripjournal.common.CleanupUtils;
import com.fenlatro.mobile.tripjournal.common.IntentFactory;
import com.fenlatro.mobile.tripjournal.exporter.AuthenticationException;
import com.fenlatro.mobile.tripjournal.exporter.ExportType;
import com.fenlatro.mobile.tripjournal.exporter.ItemExportContext;
import com.fenlatro.mobile.tripjournal.exporter.ItemExportListener;
import com.fenlatro.mobile.tripjournal.exporter.ItemExporter;
import com.fenlatro.mobile.tripjournal.facebook.FacebookAlbumExporter;
import com.fenlatro.mobile.tripjournal.facebook.FacebookXmlExportListener;
import com.fenlatro.mobile.tripjournal.facebook.exportxml.FacebookExportContext;
import com.fenlatro.mobile.tripjournal.flickr.FlickrAlbumExporter;
import com.fenlatro.mobile.tripjournal.flickr.FlickrExportContext;
import com.fenlatro.mobile.tripjournal.picasa.PicasaAlbumExporter;
import com.fenlatro.mobile.tripjournal.picasa.PicasaExportContext;
import com.fenlatro.mobile.tripjournal.settings.configuration.ConfigurationService;
import com.fenlatro.mobile.tripjournal.settings.mapper.PhotoExportSettingsMapper;
import com.fenlatro.mobile.tripjournal.videoexporter.VideoExportListener;
import com.fenlatro.mobile.tripjournal.videoexporter.facebook.FacebookVideoExporter;
import com.fenlatro.mobile.tripjournal.videoexporter.flickr.FlickrVideoExporter;
import com.fenlatro.mobile.tripjournal.videoexporter.picasa.PicasaVideoExporter;
import com.fenlatro.mobile.tripjournal.videoexporter.youtube.YoutubeExportContext;
import com.fenlatro.mobile.tripjournal.videoexporter.youtube.YoutubeVideoExporter;
import com.fenlatro.mobile.tripjournallite.R;

public class ExportPopupActivity extends Activity {

	private ExportType exportType;
	private int entityId;
	private ItemExporter exporter;
	private Button cancelButton;
    private KeyguardLock lock;
    
    // export options
    private boolean isPublic;
    /**
     * These options are copied from the intent in onCreate and later read by createExportContext
     * on the worker thread; nothing changes them after onCreate.
     */
    private boolean exportXml;
    private int nrPics;
    private String exportMedia;
    private PhotoExportSettingsMapper photoExportSettingsMapper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
		                     WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.export_progress_popup);
		
		// getExtras must be non-null and hold an ExportType, because every switch below branches
		// on it.
		exportType = (ExportType) getIntent().getExtras().getSerializable("ExportType");
		entityId = getIntent().getIntExtra("ENTITY_ID", -1);
		isPublic = getIntent().getBooleanExtra("public", false);
		exportXml = getIntent().getBooleanExtra("export_xml;", false);
		nrPics = getIntent().getIntExtra("nr_pics", 0);
		// Required for Facebook, Flickr and Picasa, whose branches call equalsIgnoreCase on it, so
		// a missing extra throws; YouTube never reads it. "VIDEO" in any letter case selects
		// video, anything else selects albums.
		exportMedia = getIntent().getStringExtra("export_media");
		
		ConfigurationService.getInstance();
		photoExportSettingsMapper = new PhotoExportSettingsMapper(this);
        exporter = createExporter(exportType, photoExportSettingsMapper);
		
        ItemExportListener listener = createExportListener();
        FacebookXmlExportListener facebookXmlExportListener = new FacebookXmlExportListener(findViewById(R.id.export_progress_popup_inner_layout), new Handler(), this);
        
        // Both observers are added before startExporting runs, so they are in place when the
        // export begins.
        exporter.addObserver(listener);
        // The Facebook XML listener is added for every service, not only Facebook.
        exporter.addObserver(facebookXmlExportListener);
        
        Button okButton = (Button)findViewById(R.id.export_done_ok_button);
        okButton.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Reached from the end-trip flow, OK goes to the main screen instead of returning
				// to the previous one.
				if(getIntent().getBooleanExtra("CALLED_FROM_END_TRIP", false)) {
					goToMainMenu();
				} else {
					finish();
				}
			}
		});
        
        cancelButton = (Button) findViewById(R.id.export_progress_cancel_button);
        cancelButton.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Cancel only asks the exporter to stop; the worker thread ends once export
				// returns.
				exporter.forceInterruption();
			}
		});

		startExporting();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Neither branch calls the superclass: Back is reported as unhandled and every other key
        // as handled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        else { 
            return true;
        }
    }
	
	/**
	 * Picks the progress listener for the media: a video listener for YouTube, and for the other
	 * services when exportMedia is "VIDEO" in any case; an album listener otherwise. A type not
	 * listed leaves null. Each listener gets a Handler made here on the UI thread.
	 */
	private ItemExportListener createExportListener() {
		ItemExportListener listener = null;
		
		switch (exportType) {
		case FACEBOOK:
			if(exportMedia.equalsIgnoreCase("VIDEO")) {
				listener = new VideoExportListener(findViewById(R.id.export_progress_popup_inner_layout), new Handler(), this);
			} else {
				listener = new AlbumExportListener(findViewById(R.id.export_progress_popup_inner_layout), new Handler(), this);
			}
			break;
		case FLICKR:
			if(exportMedia.equalsIgnoreCase("VIDEO")) {
				listener = new VideoExportListener(findViewById(R.id.export_progress_popup_inner_layout), new Handler(), this);
			} else {
				listener = new AlbumExportListener(findViewById(R.id.export_progress_popup_inner_layout), new Handler(), this);
			}
			break;
		case PICASA:
			if(exportMedia.equalsIgnoreCase("VIDEO")) {
				listener = new VideoExportListener(findViewById(R.id.export_progress_popup_inner_layout), new Handler(), this);
			} else {
				listener = new AlbumExportListener(findViewById(R.id.export_progress_popup_inner_layout), new Handler(), this);
			}
			break;
		case YOUTUBE:
			listener = new VideoExportListener(findViewById(R.id.export_progress_popup_inner_layout), new Handler(), this);
			break;
		}
		
		return listener;
	}

	private void startExporting() {
		// The export runs off the UI thread, so onCreate returns and the popup shows while it
		// works.
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
                    // Memory is released before and after the export; an Error such as
                    // OutOfMemoryError is not caught, so the second release is skipped then.
                    CleanupUtils.releaseMemory();
                    ItemExportContext exportContext = createExportContext();                    
					exporter.export(ExportPopupActivity.this, entityId, exportContext);
				} catch (ExportException e) {
					// An ExportException is reported by its message; AuthenticationException and
					// any other Exception are passed whole.
					exporter.notifyError(e.getMessage());
				} catch (AuthenticationException e) {
					exporter.notifyError(e);
				} catch (Exception e) {
					exporter.notifyError(e);
				}
                CleanupUtils.releaseMemory();
			}
		});
		t.start();
	}
	
	/**
	 * Builds the options object for the chosen service. Facebook gets the public flag, the XML
	 * flag and the picture count, which is 0 if the extra was absent; Flickr, Picasa and YouTube
	 * get only the public flag. Any type not listed returns null.
	 */
	private ItemExportContext createExportContext() {		
		ItemExportContext exportContext = null;
		
		switch (exportType) {
		case FACEBOOK:
			FacebookExportContext facebookExportContext = new FacebookExportContext();
			facebookExportContext.setPublic(isPublic);
			facebookExportContext.setExportXml(exportXml);
			facebookExportContext.setNrPics(nrPics);
			exportContext = facebookExportContext;
			break;
		case FLICKR:
			FlickrExportContext flickrExportContext = new FlickrExportContext();
			flickrExportContext.setPublic(isPublic);
			exportContext = flickrExportContext;
			break;
		case PICASA:
			PicasaExportContext picasaExportContext = new PicasaExportContext();
			picasaExportContext.setPublic(isPublic);
			exportContext = picasaExportContext;
			break;
		case YOUTUBE:
			YoutubeExportContext youtubeExportContext = new YoutubeExportContext();
			youtubeExportContext.setPublic(isPublic);
			exportContext = youtubeExportContext;
			break;
		}
		
		return exportContext;
	}
	
	/**
	 * Same media rule as createExportListener. Album exporters receive the photo settings mapper;
	 * video exporters are built without it.
	 */
	private ItemExporter createExporter(ExportType exportType, PhotoExportSettingsMapper photoExportSettingsMapper) {
		ItemExporter exporter = null;
		
		switch (exportType) {
		case FACEBOOK:
			if(exportMedia.equalsIgnoreCase("VIDEO")) {
				exporter = new FacebookVideoExporter();
			} else {
				exporter = new FacebookAlbumExporter(photoExportSettingsMapper);
			}
			break;
		case FLICKR:
			if(exportMedia.equalsIgnoreCase("VIDEO")) {
				exporter = new FlickrVideoExporter();
			} else {
				exporter = new FlickrAlbumExporter(photoExportSettingsMapper);
			}
			break;
		case PICASA:
			if(exportMedia.equalsIgnoreCase("VIDEO")) {
				exporter = new PicasaVideoExporter();
			} else {
				exporter = new PicasaAlbumExporter(photoExportSettingsMapper);
			}
			break;
		case YOUTUBE:
			exporter = new YoutubeVideoExporter();
			break;
		}
		
		return exporter;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Activity.KEYGUARD_SERVICE);
	    // A new lock is made on every start, and disabling it keeps the keyguard off while the
	    // popup is started.
	    lock = keyguardManager.newKeyguardLock("TripJournal");
	    lock.disableKeyguard();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	    if(lock != null) {
	        lock.reenableKeyguard();
	        // Reset to null so a second onStop does not re-enable the keyguard again.
	        lock = null;
	    }
	}
	
    private void goToMainMenu(){
        Intent createIntent = IntentFactory.getInstance()
        		.createIntent(this, IntentFactory.MAIN_SCREEN);
        // CLEAR_TOP closes the activities above an existing main screen in the task, this popup
        // included.
        createIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        startActivity(createIntent);
    }

}

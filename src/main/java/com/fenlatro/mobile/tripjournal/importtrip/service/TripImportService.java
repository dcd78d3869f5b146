/*
 * Runs trip imports as a started foreground service. Each start intent names an archive Uri, which
 * is queued and imported one at a time on an AsyncTask while a single notification shows progress.
 * The Uri being imported stays at the head of the queue until handleNextImportRequest polls it.
 * Progress callbacks update the notification, and reaching 100% or an exception moves on to the
 * next Uri. Once the queue drains, stopImport posts a summary of the success and failure counts.
 */
package com.fenlatro.mobile.tripjournal.importtrip.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.common.StatisticsLog;
import com.fenlatro.mobile.tripjournal.importtrip.TripImportStopServiceActivity;
import com.fenlatro.mobile.tripjournal.importtrip.parser.TripImportArchiveSaver;
import com.fenlatro.mobile.tripjournal.importtrip.parser.TripImporter;
import com.fenlatro.mobile.tripjournal.importtrip.parser.XMLSAXParser;
import com.fenlatro.mobile.tripjournallite.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.Queue;

public class TripImportService extends Service implements NotificationListener{

    /**
     * Pending import Uris, with the running import at the head; it is read and changed only under
     * the service lock, in onStartCommand and handleNextImportRequest.
     */
    private Queue<Uri> importsQueue = new LinkedList<Uri>();
    public static final String FRAGMENT = "Fragment";
    public static final String SCHEME = "Scheme";
    public static final String SSP = "Scheme-Specific-Part";
    private static final String TAG = "ImportService";
    private static final int IMPORT_NOTIFICATION_ID = R.layout.import_trip_notification_layout;
    private static final int MAX_PROGRESS_PERCENTAGE = 100;
    private Notification notification;
    private Handler handler;
    /**
     * These tallies accumulate over the whole queue and nothing in this class resets them, so the
     * summary counts every import since the service was created.
     */
    private int numberOfFailedImports;
    private int numberOfSuccessfulImports;

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created on the thread that runs onCreate, and passed to the archive saver and importer
        // so they hold a Handler bound to that thread.
        handler = new Handler();
        StatisticsLog.logEvent("TripImport");
    }

    private void importTrip(Uri importTripUri)
    {
        try
        {
            InputStream archive = getContentResolver().openInputStream(importTripUri);

            TripImportArchiveSaver archiveSaver = new TripImportArchiveSaver();
            archiveSaver.addListener(this);
            // The saver reports progress through this service as its listener and returns the
            // extracted XML file, which is parsed next together with the saver's picture path
            // mapping.
            File xmlFile = archiveSaver.readTripArchive(archive, this, handler);

            TripImporter tripImporter = new TripImporter();
            tripImporter.importTrip(new XMLSAXParser(), new FileInputStream(xmlFile), archiveSaver.getPicturePathsMapping(), this,
                    handler);
            // The id is read once importTrip has written the trip, so that createPendingIntent can
            // pass it as TRIP_ID.
            importTripId = tripImporter.getTripId();
        }
        catch (IOException exception)
        {
            // Stream and file errors log the plain import-error message, while any other exception
            // logs the technical one; both then take the same failure path.
            LoggingUtil.e(TAG, getString(R.string.trip_import_error_message), exception);
            handleTripImportException();
        }
        catch (Exception exception)
        {
            LoggingUtil.e(TAG, getString(R.string.trip_import_technical_error_message), exception);
            handleTripImportException();
        }
    }

    /**
     * Runs on the import's background thread: it cancels the in-progress tap target, shows the
     * failure with the error intent, counts the failure and moves the queue on with noErroFound
     * false.
     */
    private void handleTripImportException() {
        notification.contentIntent.cancel();
        PendingIntent pendingIntent = createErrorIntent();

        notification.setLatestEventInfo(TripImportService.this, getString(R.string.import_trip_importing),
                getString(R.string.import_trip_import_failed), pendingIntent);

        notificationManager.notify(IMPORT_NOTIFICATION_ID, notification);


        numberOfFailedImports++;
        handleNextImportRequest(false);
    }

    /**
     * Builds the tap target for a failure, which opens TripImportStopServiceActivity with
     * Error=true, and also stores it in notification.contentIntent. Its MAIN action and LAUNCHER
     * category make it a different PendingIntent from createPendingIntent's, although both use
     * request code 0.
     */
    private PendingIntent createErrorIntent() {
        Intent notificationIntent = new Intent();

        ComponentName comp = new ComponentName(TripImportService.this, TripImportStopServiceActivity.class);
        notificationIntent.setComponent(comp);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.putExtra("Error", true);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        PendingIntent pendingIntent = PendingIntent.getActivity(TripImportService.this, 0,
                notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);

        notification.contentIntent = pendingIntent;
        return pendingIntent;
    }

    /**
     * Builds and posts a fresh notification with the in-progress tap target. It also fetches
     * notificationManager, which every later notify call uses, so it must run before any progress
     * callback.
     */
    private void createNotification(String notificationText)
    {
        notification = new Notification(R.drawable.icon, notificationText, System.currentTimeMillis());
        notification.flags = Notification.FLAG_FOREGROUND_SERVICE;
        notification.contentView = new RemoteViews(getPackageName(), R.layout.import_trip_notification_layout);

        notification.contentIntent = createPendingIntent(false);

        notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
        notificationManager.notify(IMPORT_NOTIFICATION_ID, notification);
    }

    /**
     * Tap target for progress and success, carrying IsFinished and the current importTripId.
     * FLAG_UPDATE_CURRENT rewrites the extras of an existing matching PendingIntent, so the latest
     * values win.
     */
    private PendingIntent createPendingIntent(boolean isFinished) {
        Intent notificationIntent = new Intent();
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        ComponentName comp = new ComponentName(TripImportService.this, TripImportStopServiceActivity.class);
        notificationIntent.setComponent(comp);
        notificationIntent.putExtra("IsFinished", isFinished);
        notificationIntent.putExtra("TRIP_ID", importTripId);

        PendingIntent pendingIntent = PendingIntent.getActivity(TripImportService.this, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        return pendingIntent;
    }

    private NotificationManager notificationManager;

    /**
     * Synchronized with handleNextImportRequest, so queuing and polling never interleave.
     * START_STICKY asks the system to recreate the service if it is killed.
     */
    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int id)
    {
        // A sticky restart after the system killed the service brings no intent and no import.
        if (intent == null)
        {
            return START_STICKY;
        }
        Uri uri = getIntentUri(intent);

        importsQueue.offer(uri);

        // A size of one means no import was running, because a running import keeps its Uri at the
        // head; otherwise this Uri waits its turn.
        if (importsQueue.size() == 1)
        {

            startImport(uri);
        }
        return START_STICKY;
    }

    private void startImport(Uri uri)
    {
        createNotification(getString(R.string.import_trip_importing));
        startForeground(IMPORT_NOTIFICATION_ID, notification);
        new ImportTask().execute(uri);
    }

    private class ImportTask extends AsyncTask<Uri, Integer, Void>
    {
        @Override
        protected Void doInBackground(Uri... uris)
        {
            importTrip(uris[0]);
            return null;
        }
    }

    private int importTripId;

    /**
     * Rebuilds the Uri from the Scheme and Scheme-Specific-Part extras; for example, scheme file
     * with part /sdcard/trip.zip gives file:/sdcard/trip.zip.
     */
    private Uri getIntentUri(Intent intent)
    {
        Bundle extras = intent.getExtras();
        String scheme = extras.getString(TripImportService.SCHEME);
        String ssp = extras.getString(TripImportService.SSP);

        Uri uri = Uri.parse(scheme+":"+ssp);
        return uri;
    }

    @Override
    public void onProgressTextChanged(String progressText)
    {
        notification.contentView.setTextViewText(R.id.text, progressText);

        notificationManager.notify(IMPORT_NOTIFICATION_ID, notification);
    }

    @Override
    public void onProgressPercentageChanged(int progressPercentage)
    {
        // The bar's maximum is 100, so a reported 42 fills the bar to 42 and shows the text 42%.
        notification.contentView.setProgressBar(R.id.progressBar, MAX_PROGRESS_PERCENTAGE, progressPercentage, false);
        notification.contentView.setTextViewText(R.id.import_percentage, progressPercentage+"%");

        notificationManager.notify(IMPORT_NOTIFICATION_ID, notification);

        if (progressPercentage == MAX_PROGRESS_PERCENTAGE)
        {
            handleNextImportRequest(true);
        }
    }

    /**
     * Called once per finished import, from the progress callback on success or from the error
     * path on failure. It removes the finished head, then either posts the summary or starts the
     * next Uri, which stays at the head while it runs.
     */
    private synchronized void handleNextImportRequest(boolean noErroFound) {
        importsQueue.poll();

        isFinished = true;
        if (importsQueue.isEmpty())
        {
            if (noErroFound)
            {
                numberOfSuccessfulImports++;
            }
            stopImport(noErroFound);
        }
        else
        {
            if (isFinished == false)
            {
                return;
            }
            // This shows an empty bar at once; startImport then posts a new notification under the
            // same id.
            notification.contentView.setProgressBar(R.id.progressBar, MAX_PROGRESS_PERCENTAGE, 0, false);

            notificationManager.notify(IMPORT_NOTIFICATION_ID, notification);

            Uri nextItem = importsQueue.peek();

            startImport(nextItem);

            if (noErroFound)
            {
                numberOfSuccessfulImports++;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LoggingUtil.d("Service", "Trip import service has been destroyed...");
    }

    private boolean isFinished = false;
    /**
     * Posts a new notification titled as finished. Its text joins the success and failure
     * messages, each included only when its count is above zero: 2 successes and 0 failures give
     * only the success message. The tap target depends on the last import alone: the finished
     * intent if it succeeded, the error intent if it failed.
     */
    private void stopImport(boolean noErrorFound) {
        notification.contentIntent.cancel();

        createNotification(getString(R.string.import_trip_import_finished));

        String successfulMessage = MessageFormat.format(getString(R.string.import_trip_import_successful), numberOfSuccessfulImports);
        String successPart = numberOfSuccessfulImports > 0 ? successfulMessage : "";

        String failedMessage = MessageFormat.format(getString(R.string.trip_import_failed), numberOfFailedImports);
        String failedPart = (numberOfFailedImports > 0) ? failedMessage : "";

        String text = successPart + failedPart;

        PendingIntent contentIntent;
        if (noErrorFound) {
            contentIntent = createPendingIntent(true);
        } else {
            contentIntent = createErrorIntent();
        }
        notification.setLatestEventInfo(TripImportService.this, getString(R.string.import_trip_import_finished),
                text, contentIntent);

        notificationManager.notify(IMPORT_NOTIFICATION_ID, notification);

    }
}

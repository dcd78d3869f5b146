package com.fenlatro.mobile.tripjournal.importtrip.parser;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.provider.MediaStore;

import com.fenlatro.mobile.tripjournal.TripJournalApplication;
import com.fenlatro.mobile.tripjournal.importtrip.service.NotificationListener;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unpacks a trip archive (.tjz, as the trip e-mail export writes it) into a folder of its own
 * under the application's folder: each photo is saved there and added to the media store, and the
 * trip XML is saved beside them. Unpacking reports the first half of an import's progress.
 */
public class TripImportArchiveSaver {

    private static final String IMPORT_FOLDER = TripJournalApplication.APPLICATION_FOLDER + "/import/";
    private static final String TRIP_FILE_EXTENSION = ".xml";
    private static final int UNPACKED_PERCENTAGE = 50;

    private final List<NotificationListener> listeners = new ArrayList<NotificationListener>();

    /**
     * Archive name of each photo to the media store URI of its saved file.
     */
    private final Map<String, String> picturePathsMapping = new HashMap<String, String>();

    /**
     * Adds a listener of the unpacking's progress.
     */
    public void addListener(NotificationListener listener) {
        listeners.add(listener);
    }

    /**
     * @return each photo's archive name mapped to the media store URI of its saved file
     */
    public Map<String, String> getPicturePathsMapping() {
        return picturePathsMapping;
    }

    /**
     * Unpacks the archive, posting its progress to the listeners through the handler.
     *
     * @return the trip XML file
     * @throws IOException if the archive can not be read or holds no trip XML
     */
    public File readTripArchive(InputStream archive, Context context, Handler handler) throws IOException {
        File folder = new File(IMPORT_FOLDER + System.currentTimeMillis());
        File archiveFile = new File(folder, "trip.tjz");
        FileUtils.copyInputStreamToFile(archive, archiveFile);
        File tripFile = null;
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(archiveFile);
            int unpacked = 0;
            for (Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries.hasMoreElements();) {
                ZipEntry entry = entries.nextElement();
                String name = new File(entry.getName()).getName();
                File file = new File(folder, name);
                FileUtils.copyInputStreamToFile(zipFile.getInputStream(entry), file);
                if (name.endsWith(TRIP_FILE_EXTENSION)) {
                    tripFile = file;
                } else {
                    picturePathsMapping.put(name, addToMediaStore(context, file));
                }
                unpacked++;
                notifyListeners(handler, name, UNPACKED_PERCENTAGE * unpacked / zipFile.size());
            }
        } finally {
            if (zipFile != null) {
                zipFile.close();
            }
            archiveFile.delete();
        }
        if (tripFile == null) {
            throw new IOException("The archive holds no trip.");
        }
        return tripFile;
    }

    private String addToMediaStore(Context context, File file) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values).toString();
    }

    private void notifyListeners(Handler handler, final String text, final int percentage) {
        for (final NotificationListener listener : listeners) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onProgressTextChanged(text);
                    listener.onProgressPercentageChanged(percentage);
                }
            });
        }
    }
}

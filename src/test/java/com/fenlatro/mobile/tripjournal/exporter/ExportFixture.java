/*
 * Builds a fresh export scenario for Robolectric tests and runs exporters the way the export
 * screen does. The constructor resets the export database and starts the host services. It then
 * saves a trip, two waypoints, four route tracks and three media items through the DAO factory,
 * each media item backed by a small file and a MediaStore row. Tests call export, which wires the
 * screen's progress listeners to an inflated popup, runs the exporter and returns the message left
 * in that popup. waitFor lets a test poll a condition while draining the main looper, for work
 * that finishes later.
 */
package com.fenlatro.mobile.tripjournal.exporter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.fenlatro.mobile.tripjournal.albumexporter.AlbumExportListener;
import com.fenlatro.mobile.tripjournal.facebook.FacebookXmlExportListener;
import com.fenlatro.mobile.tripjournal.model.LocationData;
import com.fenlatro.mobile.tripjournal.model.Picture;
import com.fenlatro.mobile.tripjournal.model.Track;
import com.fenlatro.mobile.tripjournal.model.Trip;
import com.fenlatro.mobile.tripjournal.model.Waypoint;
import com.fenlatro.mobile.tripjournal.persistence.DaoFactory;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.persistence.sql.ExportDatabase;
import com.fenlatro.mobile.tripjournal.videoexporter.VideoExportListener;
import com.fenlatro.mobile.tripjournallite.R;

import org.apache.commons.io.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Date;
import java.util.concurrent.Callable;

import host.Host;

/**
 * A trip as the phone holds it (two located waypoints, a route of two segments, two photos with
 * files in the MediaStore stand-in, one video), the export screen's listeners, and the local
 * services the exporters reach.
 */
public class ExportFixture {

    public final DaoFactory dao;
    public final Activity activity;
    public final Trip trip;
    public final Picture photo1;
    public final Picture photo2;
    public final Picture video;

    public ExportFixture(String tripName) throws Exception {
        // These calls come before the DAO factory is fetched and before any row is saved, so
        // everything below is written into the database reset here.
        ExportDatabase.reset();
        Host.registerProviders();
        Host.startWebServices();
        dao = PersistenceClient.getDaoFactory();
        activity = Robolectric.buildActivity(Activity.class).setup().get();

        Trip t = new Trip();
        t.setName(tripName);
        t.setStartDate(new Date(1000000));
        // The trip is saved first because point() reads trip.getId() for every waypoint, track and
        // media item made after it; only the saved Start waypoint is kept, for its id.
        trip = dao.getTripDao().saveTrip(t);
        Waypoint start = point(new Waypoint(trip.getId()), "Start", 1000500, at(46.0, 7.0));
        start = dao.getWaypointDao().saveWaypoint(start);
        dao.getWaypointDao().saveWaypoint(point(new Waypoint(trip.getId()), "Summit", 2000000, at(46.1, 7.1)));
        // Four tracks, created 1000000 to 1003000 ms, each 0.01 degree further north and east: t0
        // and t1 form segment 1, t2 and t3 segment 2. For i = 1 this gives 46.01, 7.01 at 1001000.
        for (int i = 0; i < 4; i++) {
            Track track = point(new Track(), "t" + i, 1000000 + i * 1000, at(46.0 + i / 100.0, 7.0 + i / 100.0));
            track.setSegmentId(i < 2 ? 1 : 2);
            dao.getTrackDao().saveTrack(track);
        }
        // photo1 and the video hang on Start, while photo2 gets waypoint id -1 and a null comment;
        // positions 1 to 3 also fix their created times at 1001000 to 1003000.
        photo1 = media(start.getId(), "Lake", "Blue water", false, 1);
        photo2 = media(-1, "Peak", null, false, 2);
        video = media(start.getId(), "Climb", "Steep", true, 3);
    }

    /**
     * Fills the fields shared by waypoints, tracks and media, which all extend Track; the location
     * is always set with true as the second argument.
     */
    private <T extends Track> T point(T p, String name, long created, LocationData location) {
        p.setTripId(trip.getId());
        p.setName(name);
        p.setCreated(new Date(created));
        p.setLocation(location, true);
        return p;
    }

    private static LocationData at(double lat, double lon) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAltitude(500);
        return new LocationData(l);
    }

    /**
     * Writes a small file named after the item and registers its path as a row in the MediaStore
     * video or image table. The row id, taken from the returned URI's last segment, is kept as the
     * item's full-size id before the item is saved.
     */
    private Picture media(int waypointId, String name, String comment, boolean isVideo, int position) throws Exception {
        File file = new File(activity.getFilesDir(), name + (isVideo ? ".3gp" : ".jpg"));
        FileUtils.writeByteArrayToFile(file, (name + " bytes").getBytes("UTF-8"));
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        long fullSizeId = Long.parseLong(activity.getContentResolver().insert(isVideo
                ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row)
                .getLastPathSegment());
        Picture p = point(new Picture(), name, 1000000 + position * 1000, at(46.05, 7.05));
        p.setWaypointId(waypointId);
        p.setComment(comment);
        p.setVideo(isVideo);
        p.setPosition(position);
        p.setFullSizeId((int) fullSizeId);
        p.setData(new byte[] {(byte) 0xFF, (byte) position});
        return dao.getMediaDao().saveMediaItem(p, true);
    }

    /**
     * Runs the exporter as the export screen does, with the screen's listeners.
     *
     * @return the message that the screen shows at the end
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public String export(ItemExporter exporter, int entityId, ItemExportContext context, boolean video) throws Exception {
        View layout = activity.getLayoutInflater().inflate(R.layout.export_progress_popup, null);
        View inner = layout.findViewById(R.id.export_progress_popup_inner_layout);
        exporter.addObserver(video ? new VideoExportListener(inner, new Handler(), activity)
                : new AlbumExportListener(inner, new Handler(), activity));
        exporter.addObserver(new FacebookXmlExportListener(inner, new Handler(), activity));
        try {
            exporter.export(activity, entityId, context);
        } catch (Exception e) {
            // An exception from export goes to the observers as an error, so the returned text is
            // the screen's error message rather than a failed test.
            exporter.notifyError(e);
        }
        // The listeners were given Handlers on the main looper; draining it runs whatever they
        // posted before the done message is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) inner.findViewById(R.id.export_done_message)).getText().toString();
    }

    /**
     * Runs the main looper until the condition holds, while other threads work.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 200 rounds of idle and a 25 ms sleep, about five seconds; the final idle and
        // assert fail the test if the condition still does not hold.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.call());
    }

    /**
     * @return the string resource's text
     */
    public String text(int resourceId) {
        return activity.getString(resourceId);
    }
}

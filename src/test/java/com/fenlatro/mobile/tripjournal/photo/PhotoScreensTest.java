/*
 * Checks the photo grid and its context menu, the full-screen galleries, the single-picture screen
 * and the video player, over the ExportFixture trip. That trip holds a waypoint photo, a located
 * photo and a waypoint video. Each screen is started from the intent its starter built, either a
 * previous screen or IntentFactory. Context menus and confirmations are answered through the
 * latest AlertDialog. The main looper is idled after selections and clicks so that posted work has
 * run before the assertions.
 */
package com.fenlatro.mobile.tripjournal.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.fenlatro.mobile.tripjournal.common.IntentFactory;
import com.fenlatro.mobile.tripjournal.exporter.ExportFixture;
import com.fenlatro.mobile.tripjournal.menu.NotificationActivity;
import com.fenlatro.mobile.tripjournal.model.Picture;
import com.fenlatro.mobile.tripjournal.persistence.MediaDao;
import com.fenlatro.mobile.tripjournallite.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The photo grid with its context menu, the full-screen galleries and the video player, over a
 * trip with a waypoint photo, a located photo and a waypoint video (ExportFixture).
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoScreensTest {

    /**
     * This is the shared trip with its two photos, its video, the DAO factory and the starting
     * activity.
     */
    private ExportFixture f;
    private MediaDao media;

    @Before
    public void setUp() throws Exception {
        f = new ExportFixture("Alps");
        media = f.dao.getMediaDao();
        // the photos get pictures that decode
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8 by 6 PNG is used, so a shown width of 8 proves the stored data was decoded.
        Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        for (Picture photo : new Picture[] {f.photo1, f.photo2}) {
            photo.setData(png.toByteArray());
            media.saveMediaItem(photo, true);
        }
    }

    /** Starts the screen that the intent names, as its starter made it. */
    private <T extends Activity> T start(Class<T> screen, Intent intent) {
        // A starter that targets the wrong class fails here, before the screen is built.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * The waypoint id is added only when it is positive. Passing 0 opens the whole trip's grid.
     */
    private NewGallery grid(int alias, int waypointId) {
        Intent intent = IntentFactory.getInstance().createIntent(f.activity, alias).putExtra("TRIP_ID", f.trip.getId());
        return start(NewGallery.class, waypointId > 0 ? intent.putExtra("WAYPOINT_ID", waypointId) : intent);
    }

    /** Long-presses a cell of the grid and answers the context menu with the item of that title. */
    private List<String> choose(GridView grid, int position, int title) {
        // The menu comes up as a dialog whose list holds MenuItems. Every title is collected in
        // order, and the item matching the wanted title is clicked.
        grid.showContextMenuForChild(grid.getChildAt(position));
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<String>();
        int chosen = -1;
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString());
            if (titles.get(i).equals(grid.getContext().getString(title))) {
                chosen = i;
            }
        }
        items.performItemClick(null, chosen, chosen);
        // The chosen action may post work to the main looper, and idling lets it run before the
        // caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
        return titles;
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The width of the picture that the gallery's selected item shows. */
    private static int shownPictureWidth(Activity screen) {
        // This is the width of the bitmap in the selected gallery item's full-screen image.
        View shown = ((Gallery) screen.findViewById(R.id.photo_details_main_gallery)).getSelectedView();
        return ((BitmapDrawable) ((ImageView) shown.findViewById(R.id.full_screen_image)).getDrawable()).getBitmap()
                .getWidth();
    }

    @Test
    public void gridShowsTheMediaAndItsContextMenuActs() {
        NewGallery screen = grid(IntentFactory.TRIP_PHOTOS, 0);
        GridView grid = (GridView) screen.findViewById(R.id.trip_gallery);
        // The grid holds the two photos and the video.
        assertEquals(3, grid.getCount());
        TextView peak = (TextView) grid.getChildAt(1).findViewById(R.id.photo_name);
        assertEquals("Peak", peak.getText().toString());
        // The located photo without a waypoint and the waypoint photo show their names in
        // different colours.
        assertEquals(0xFF64231C, peak.getCurrentTextColor());
        assertEquals(0xFF265272, ((TextView) grid.getChildAt(0).findViewById(R.id.photo_name)).getCurrentTextColor());

        // the photo outside waypoints is located on the map
        String rename = f.text(R.string.ContextMenu_Rename_photo);
        String delete = f.text(R.string.ContextMenu_Delete_photo);
        assertEquals(Arrays.asList(rename, delete, f.text(R.string.ContextMenu_Attach_comment),
                f.text(R.string.ContextMenu_Locate_on_map)),
                choose(grid, 1, R.string.ContextMenu_Locate_on_map));
        // The map is started with the trip id, the photo's latitude and its created time as the
        // selected timestamp.
        Intent map = shadowOf(screen).getNextStartedActivity();
        assertEquals(f.trip.getId(), map.getIntExtra("TRIP_ID", 0));
        assertEquals(46.05f, map.getFloatExtra("LocationLatitude", 0), 0.0001f);
        assertEquals(f.photo2.getCreated().getTime(), map.getLongExtra("SelectedTrackTimestamp", 0));

        // the waypoint photo becomes the waypoint's default and loses its comment
        assertEquals(Arrays.asList(rename, delete, f.text(R.string.ContextMenu_Edit_comment),
                f.text(R.string.ContextMenu_Delete_comment), f.text(R.string.ContextMenu_Set_as_default_photo)),
                choose(grid, 0, R.string.ContextMenu_Set_as_default_photo));
        assertTrue(media.getMediaItem(f.photo1.getId(), false).isDefaultForWaypoint());
        // Making the first waypoint photo the default sets the waypoint's default picture position
        // to 1.
        assertEquals(1, f.dao.getWaypointDao().getWaypoint(f.photo1.getWaypointId()).getDefaultPicturePosition());
        choose(grid, 0, R.string.ContextMenu_Delete_comment);
        // Deleting a comment first asks for confirmation. The comment is null only after the
        // positive button.
        confirm();
        assertNull(media.getMediaItem(f.photo1.getId(), false).getComment());
        // in the gallery, its view, laid out for the video before, no longer opens the video's comment
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        TripPhotoDetailsGalleryActivity trip = start(TripPhotoDetailsGalleryActivity.class,
                shadowOf(screen).getNextStartedActivity());
        Gallery gallery = (Gallery) trip.findViewById(R.id.photo_details_main_gallery);
        // Selecting the video and laying out again before going back to item 0 means the view
        // shown for "Lake" may come from the video's layout.
        gallery.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        gallery.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        gallery.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        View lake = gallery.getSelectedView();
        assertEquals("Lake", ((TextView) lake.findViewById(R.id.full_screen_picture_title)).getText().toString());
        lake.findViewById(R.id.full_screen_note_icon_1).performClick();
        assertEquals(View.INVISIBLE, trip.findViewById(R.id.comment_layout).getVisibility());

        // The video's menu offers the Picasa upload. Deleting it after confirmation leaves two
        // items in the grid.
        assertTrue(choose(grid, 2, R.string.ContextMenu_Delete_video).contains(f.text(R.string.Share_video_Picasa)));
        confirm();
        assertNull(media.getMediaItem(f.video.getId(), false));
        assertEquals(2, grid.getCount());
    }

    @Test
    public void galleriesShowThePictureAndPlayTheVideo() {
        // With an empty comment, the located photo has no comment to show.
        f.photo2.setComment("");
        media.saveMediaItem(f.photo2, true);
        // a tap on the grid opens the full-screen gallery at that item
        NewGallery screen = grid(IntentFactory.TRIP_PHOTOS, 0);
        GridView grid = (GridView) screen.findViewById(R.id.trip_gallery);
        // A tap on the second cell must open the gallery at position 1.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        TripPhotoDetailsGalleryActivity trip = start(TripPhotoDetailsGalleryActivity.class,
                shadowOf(screen).getNextStartedActivity());
        Gallery gallery = (Gallery) trip.findViewById(R.id.photo_details_main_gallery);
        assertEquals(3, gallery.getCount());
        assertEquals(1, gallery.getSelectedItemPosition());
        assertEquals(8, shownPictureWidth(trip));
        assertEquals("Peak", ((TextView) gallery.getSelectedView().findViewById(R.id.full_screen_picture_title))
                .getText().toString());
        // its empty comment opens no panel
        gallery.getSelectedView().findViewById(R.id.full_screen_note_icon_1).performClick();
        assertEquals(View.INVISIBLE, trip.findViewById(R.id.comment_layout).getVisibility());

        // the comment of the waypoint photo slides in
        gallery.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        gallery.getSelectedView().findViewById(R.id.full_screen_note_icon_1).performClick();
        assertEquals(View.VISIBLE, trip.findViewById(R.id.comment_layout).getVisibility());
        assertEquals("Blue water", ((TextView) trip.findViewById(R.id.photo_comment_text)).getText().toString());

        // a selected video offers its uploads and plays
        gallery.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        RoboMenu menu = new RoboMenu();
        // When the video is selected, the gallery's options menu is shown with four items.
        assertTrue(trip.onPrepareOptionsMenu(menu));
        assertEquals(4, menu.size());
        View play = gallery.getSelectedView().findViewById(R.id.full_screen_play_btn);
        assertTrue(play.isEnabled());
        play.performClick();
        Intent playIntent = shadowOf(trip).getNextStartedActivity();
        // The player is given the video's full-size id, not its media row id.
        assertEquals(f.video.getFullSizeId(), playIntent.getLongExtra("VideoId", 0));
        PlayVideoActivity player = start(PlayVideoActivity.class, playIntent);
        VideoView video = (VideoView) player.findViewById(R.id.video_view);
        assertTrue(shadowOf(video).getVideoPath(), shadowOf(video).getVideoPath().endsWith("Climb.3gp"));

        // a video gone from the phone is reported, and the player closes when that is read
        PlayVideoActivity gone = start(PlayVideoActivity.class,
                new Intent(f.activity, PlayVideoActivity.class).putExtra("VideoId", 999L));
        Intent notice = shadowOf(gone).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), notice.getComponent().getClassName());
        assertEquals("VIDEO_DELETED", notice.getStringExtra("StorageNotificationType"));
        shadowOf(gone).receiveResult(notice, Activity.RESULT_OK, null);
        assertTrue(gone.isFinishing());

        // the waypoint's grid and gallery hold only the waypoint's photo and video
        NewGallery waypointScreen = grid(IntentFactory.WAYPOINT_PHOTOS, f.photo1.getWaypointId());
        GridView waypointGrid = (GridView) waypointScreen.findViewById(R.id.trip_gallery);
        assertEquals(2, waypointGrid.getCount());
        waypointGrid.performItemClick(waypointGrid.getChildAt(0), 0, 0);
        WaypointPhotoDetailsGalleryActivity waypoint = start(WaypointPhotoDetailsGalleryActivity.class,
                shadowOf(waypointScreen).getNextStartedActivity());
        assertEquals(2, ((Gallery) waypoint.findViewById(R.id.photo_details_main_gallery)).getCount());
        assertEquals(8, shownPictureWidth(waypoint));

        // one picture alone, without the menu
        OnePictureFullscreenActivity one = start(OnePictureFullscreenActivity.class,
                IntentFactory.getInstance().createIntent(f.activity, IntentFactory.ONE_PICTURE_FULLSCREEN_ACTIVITY)
                        .putExtra("PHOTO_ID", f.photo2.getId()));
        assertEquals(1, ((Gallery) one.findViewById(R.id.photo_details_main_gallery)).getCount());
        assertEquals(8, shownPictureWidth(one));
        assertFalse(one.onPrepareOptionsMenu(new RoboMenu()));
    }
}

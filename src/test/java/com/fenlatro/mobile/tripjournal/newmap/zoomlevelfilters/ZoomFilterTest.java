/*
 * Tests how zoom filters pick a map zoom level. ArchiveTripZoomFilter is checked on a 480 by 800
 * map centred on (0, 0): the level it returns must be the deepest at which every located point
 * still lies inside the map's margin. A chain of two anonymous AbstractZoomFilter subclasses is
 * also checked. The first gets the second as its first constructor argument, and the default level
 * is the highest one left by the levels each filter keeps.
 */
package com.fenlatro.mobile.tripjournal.newmap.zoomlevelfilters;

import static org.junit.Assert.assertEquals;

import com.fenlatro.mobile.tripjournal.model.LocationData;
import com.fenlatro.mobile.tripjournal.model.Track;
import com.google.android.maps.GeoPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ZoomFilterTest {

    /**
     * A NaN latitude gives a Track with no location at all, so a test can mix in a point that has
     * nothing to place on the map. Coordinates are narrowed to float.
     */
    private static Track at(double lat, double lon) {
        Track t = new Track();
        if (!Double.isNaN(lat)) {
            LocationData loc = new LocationData();
            loc.setLatitude((float) lat);
            loc.setLongitude((float) lon);
            t.setLocation(loc, true);
        }
        return t;
    }

    /**
     * The first lambda returns a new mutable list of the given points for any trip and level. The
     * second returns no tracks. The level is always asked for around (0, 0), so each point's
     * offset in degrees is its distance from the map's centre.
     */
    private static int zoomLevel(final Track... points) {
        ArchiveTripZoomFilter filter = new ArchiveTripZoomFilter(480, 800, null,
                (tripId, zoomLevel) -> new ArrayList<Track>(Arrays.asList(points)),
                (tripId, refresh) -> Collections.<Track> emptyList(), 1);
        return filter.getZoomLevel(new GeoPoint(0, 0));
    }

    @Test
    public void archiveTripFilterZoomsInUntilAPointLeavesTheMap() {
        // 0.01 degree east: 116 px from the centre at level 14, 233 px at 15, beyond 240 - 30
        assertEquals(14, zoomLevel(at(0, 0.01), at(Double.NaN, 0)));
        // 0.01 degree north on a map 800 px high: 233 px at 15, 466 px at 16, beyond 400 - 30
        assertEquals(15, zoomLevel(at(0.01, 0)));
        // the far side of the world is out at level 2
        assertEquals(1, zoomLevel(at(0, 179)));
        // A point on the centre never moves away from it, so the filter goes all the way to level
        // 19.
        assertEquals(19, zoomLevel(at(0, 0)));
    }

    @Test
    public void aFilterThatKeepsNoLevelsLeavesTheHighestAvailable() {
        AbstractZoomFilter last = new AbstractZoomFilter(null, null, 480, 800, null) {
            @Override
            protected List<Integer> getZoomLevelsForSelectedPoint(int index, List<Integer> levels) {
                // At index 0 this last filter keeps nothing. At any other index it keeps only the
                // first two levels it is given.
                return index == 0 ? null : levels.subList(0, 2);
            }
        };
        AbstractZoomFilter first = new AbstractZoomFilter(last, null, 480, 800, null) {
            @Override
            protected List<Integer> getZoomLevelsForSelectedPoint(int index, List<Integer> levels) {
                return levels.subList(1, 4);
            }
        };
        // The first filter keeps 7, 8 and 9 out of 5, 7, 8 and 9. The last filter keeps nothing at
        // index 0, so the highest of 7, 8 and 9 is expected.
        assertEquals(9, first.getDefaultZoomLevel(0, Arrays.asList(5, 7, 8, 9)));
        // At index 1 the last filter keeps the first two of 7, 8 and 9. Those are 7 and 8, so 8 is
        // expected.
        assertEquals(8, first.getDefaultZoomLevel(1, Arrays.asList(5, 7, 8, 9)));
    }
}

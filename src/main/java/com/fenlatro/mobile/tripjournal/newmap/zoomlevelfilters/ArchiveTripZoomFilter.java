/*
 * Picks a map zoom level that keeps the trip's points in view around a selected location. It steps
 * through zoom levels 2 to 21, collects the points the track provider reports for that level plus
 * the filtered points of all providers, sorts them, and tests each located point with
 * MapUtils.isSecondPointVisible. It returns one level below the first level at which any point
 * falls out of view, or 19 when every point stays visible up to level 21.
 */
package com.fenlatro.mobile.tripjournal.newmap.zoomlevelfilters;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.model.Track;
import com.fenlatro.mobile.tripjournal.newmap.MapUtils;
import com.fenlatro.mobile.tripjournal.newmap.provider.AllPointsProvider;
import com.fenlatro.mobile.tripjournal.newmap.provider.TrackPointProvider;

import java.util.Collections;
import java.util.List;

public class ArchiveTripZoomFilter {
	private static String TAG = ArchiveTripZoomFilter.class.getSimpleName();

	private MapView mapView;

	AllPointsProvider allPointsProvider;
	TrackPointProvider pointsProvider;
	private int tripId;

	private int mapHeight;
	private int mapWidth;

	public ArchiveTripZoomFilter(int mapWidth, int mapHeight, MapView mapView,
			TrackPointProvider pointsProvider, AllPointsProvider allPointsProvider, int tripId) {

		this.allPointsProvider = allPointsProvider;
		this.mapHeight = mapHeight;
		this.mapWidth = mapWidth;
		this.mapView = mapView;
		this.pointsProvider = pointsProvider;
		this.tripId = tripId;
	}

	public int getZoomLevel(GeoPoint selectedPoint) {
		for (int i = 2; i <= 21; i++) {
			List<Track> pointsAtZoomLevel = pointsProvider.getAllHavingZoomLevel(tripId, i);
			// The filtered points are appended again at every level, so they are re-checked each
			// time.
			pointsAtZoomLevel.addAll(allPointsProvider.getFilteredPoints(tripId, false));
			Collections.sort(pointsAtZoomLevel);
			for (Track p : pointsAtZoomLevel) {
				if (p.getLocation() == null) {
					// points without a location are skipped
					continue;
				}
				if (!MapUtils.isSecondPointVisible(mapView, i, 30, selectedPoint, p.getLocation()
						.toGeoPoint(), mapWidth, mapHeight)) {
					LoggingUtil.d("Zoom", "Returning " + (i - 1));
					// Example: if a point first leaves the view at level 7, the method returns 6;
					// if one is already out of view at level 2, it returns 1.
					return i - 1;
				}
			}
		}
		LoggingUtil.d(TAG, "Returning default zoom level");
		return 19;
	}
}

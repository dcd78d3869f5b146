package com.fenlatro.mobile.tripjournal.newmap.zoomlevelfilters;

import com.google.android.maps.MapView;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.model.Picture;
import com.fenlatro.mobile.tripjournal.model.Track;
import com.fenlatro.mobile.tripjournal.model.Waypoint;

import java.util.List;

/**
 * Chain of filters: each one narrows the candidate zoom levels and hands whatever is left to
 * nextFilter until only one level remains.
 */
public abstract class AbstractZoomFilter {
	private static final String TAG = AbstractZoomFilter.class.getSimpleName();

	protected List<? extends Track> allPoints;
	protected int mapHeight;
	protected int mapWidth;
	protected MapView mapView;
	protected AbstractZoomFilter nextFilter;

	// markers

	// primary neighbor
	public static final int PRIMARY_NEIGHBOR_MARKER_WIDTH = 35;
	public static final int PRIMARY_NEIGHBOR_MARKER_HEIGHT = 45;

	// selected point
	public static final int SELECTED_POINT_MARKER_WIDTH = 60;
	public static final int SELECTED_POINT_MARKER_HEIGHT = 69;

	// secondary neighbor
	public static final int SECONDARY_NEIGHBOR_MARKER_WIDTH = 27;
	public static final int SECONDARY_NEIGHBOR_MARKER_HEIGHT = 35;

	public AbstractZoomFilter(AbstractZoomFilter nextFilter, List<? extends Track> allPoints,
			int mapWidth, int mapHeight, MapView mapView) {
		this.nextFilter = nextFilter;
		this.allPoints = allPoints;
		this.mapHeight = mapHeight;
		this.mapWidth = mapWidth;
		this.mapView = mapView;
	}

	protected AbstractZoomFilter getNextFilter() {
		return this.nextFilter;
	}

	/**
	 * Picks one level: if a single level remains it is returned; if several remain, the next
	 * filter decides, or the last one is taken; if none remain, the last of availableLevels is
	 * used, so availableLevels must then not be empty.
	 */
	public int getDefaultZoomLevel(int selectedPointIndex, List<Integer> availableLevels) {
		StringBuilder sb = new StringBuilder();
		for (int i : availableLevels) {
			sb.append(i).append(" ");
		}
		LoggingUtil.d(TAG, getClass().getSimpleName() + "->received levels: " + sb.toString());
		int rc = -1;
		List<Integer> filteredLevels = getZoomLevelsForSelectedPoint(selectedPointIndex,
				availableLevels);
		sb = new StringBuilder();
		if (filteredLevels != null)
		for (int i : filteredLevels) {
			sb.append(i).append(" ");
		}
		LoggingUtil.d(TAG, getClass().getSimpleName() + "->remaining levels: " + sb.toString());
		if (filteredLevels != null && filteredLevels.size() == 1) {
			// this is the answer!
			LoggingUtil.d(TAG, getClass().getSimpleName() + "->returning "
					+ filteredLevels.toArray()[0]);
			rc = filteredLevels.get(0);
		} else if (filteredLevels != null && filteredLevels.size() > 1) {
			// this one could not optimize the number of levels to one level
			if (getNextFilter() != null) {
				// let the next filter reduce filteredLevels
				LoggingUtil.d(TAG, getClass().getSimpleName() + "->calling next filter");
				// Only the narrowed list is passed on, so a later filter can never bring back a
				// level that this filter dropped.
				rc = getNextFilter().getDefaultZoomLevel(selectedPointIndex, filteredLevels);
			} else {
				// no next filter-> return biggest zoom level from
				// filteredLevels
				rc = filteredLevels.get(filteredLevels.size() - 1);
			}
		} else {
			// no filter could reduce the possible zoom levels->return biggest
			// possible zoom level
			rc = availableLevels.get(availableLevels.size() - 1);
		}
		return rc;

	}

	/**
	 * Gets the next or previous point neighbour of the given point by
	 * iterating in the given direction until having found it (or null).
	 * 
	 * @param d
	 *            The Direction to iterate (FORWARD: increase index. BACKWARDS:
	 *            decrease index)
	 * @param index
	 *            The index of the point from which on to go into the given
	 *            direction
	 * @param which
	 *            Number of neighbor to search for (which=1-> first neighbor;
	 *            which=2->second neighbor)
	 * @param maxZoomLevel
	 *            The maximum zoom level to consider in the search for a
	 *            neighbour.
	 * 
	 * @return Null if no neighbour at the given zoom level was to be found
	 */
	protected Track getNeighbor(Direction d, int index, int which, int maxZoomLevel) {
		// parameter sanity checks
		if (index < 0 || index > allPoints.size() - 1 || which < 1) {
			// An out-of-range index or a which below 1 gives null instead of throwing.
			return null;
		}

		// direction dependent neighbour search
		switch (d) {
		// The search starts at index itself, so the point at index is its own first neighbor if it
		// qualifies.
		case FORWARD:
			for (int i = index; i <= allPoints.size() - 1; i++) {
				// Only Waypoint and Picture entries count as neighbors; plain track points are
				// skipped and do not use up which.
				if (allPoints.get(i) instanceof Waypoint || allPoints.get(i) instanceof Picture) {

					if (allPoints.get(i).getZoomLevel() <= maxZoomLevel) {
						if (which == 1) {
							return allPoints.get(i);
						} else {
							// Each qualifying point passed reduces which by one; with which=2 the
							// second qualifying point found is returned.
							which--;
						}
					}
				}
			}
			break;
		case BACKWARDS:
			for (int i = index; i >= 0; i--) {
				if (allPoints.get(i) instanceof Waypoint || allPoints.get(i) instanceof Picture) {

					if (allPoints.get(i).getZoomLevel() <= maxZoomLevel) {
						if (which == 1) {
							return allPoints.get(i);
						} else {
							which--;
						}
					}
				}
			}
			break;
		}
		return null;
	}

	/**
	 * Reduces the given list of levels according to the filter. The Filter will
	 * take the selected point, it's neighbors and calculate one or more reduced
	 * zoom levels at which this point and its neighbors will be shown.
	 * 
	 * @param selectedPointIndex
	 *            The index of the selected point
	 * @param availableLevels
	 *            The zoom levels to reduce
	 * @return The remaining zoom levels
	 */
	protected abstract List<Integer> getZoomLevelsForSelectedPoint(int selectedPointIndex,
			List<Integer> availableLevels);

	protected enum Direction {
		FORWARD, BACKWARDS
	}
}

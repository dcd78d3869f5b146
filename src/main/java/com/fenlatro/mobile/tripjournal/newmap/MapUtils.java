package com.fenlatro.mobile.tripjournal.newmap;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

/**
 * Map arithmetic in Web-Mercator pixels: at zoom level z the world is 256 * 2^z pixels wide.
 */
public class MapUtils {

    private static final int TILE_SIZE = 256;

    /**
     * Whether the second point lies inside the map, less the margin on each side, when the first
     * point is centred on a map of the given size at the zoom level.
     */
    public static boolean isSecondPointVisible(MapView mapView, int zoomLevel, int marginPx,
            GeoPoint selected, GeoPoint other, int mapWidth, int mapHeight) {
        double worldSize = TILE_SIZE * Math.pow(2, zoomLevel);
        double dx = Math.abs(pixelX(other, worldSize) - pixelX(selected, worldSize));
        // the shorter way round the world
        dx = Math.min(dx, worldSize - dx);
        double dy = Math.abs(pixelY(other, worldSize) - pixelY(selected, worldSize));
        return dx <= mapWidth / 2.0 - marginPx && dy <= mapHeight / 2.0 - marginPx;
    }

    private static double pixelX(GeoPoint p, double worldSize) {
        return (p.getLongitudeE6() / 1E6 + 180) / 360 * worldSize;
    }

    private static double pixelY(GeoPoint p, double worldSize) {
        double sin = Math.sin(Math.toRadians(p.getLatitudeE6() / 1E6));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
    }
}

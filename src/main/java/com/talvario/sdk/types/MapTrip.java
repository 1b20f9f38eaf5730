package com.talvario.sdk.types;

import java.util.List;

/**
 * The path of a trip for drawing on a map.
 */
public class MapTrip {
    public final BoundingBox boundingBox;
    public final List<LatLng> points;

    public MapTrip(List<LatLng> points) {
        this.points = points;
        this.boundingBox = BoundingBox.of(points);
    }

    public static class BoundingBox {
        public final double minLat, minLon, maxLat, maxLon;

        public BoundingBox(double minLat, double minLon, double maxLat, double maxLon) {
            this.minLat = minLat;
            this.minLon = minLon;
            this.maxLat = maxLat;
            this.maxLon = maxLon;
        }

        /** Smallest box around the points; all zero when there are none. */
        public static BoundingBox of(List<LatLng> points) {
            if (points == null || points.isEmpty()) {
                return new BoundingBox(0, 0, 0, 0);
            }
            double minLat = Double.MAX_VALUE, minLon = Double.MAX_VALUE;
            double maxLat = -Double.MAX_VALUE, maxLon = -Double.MAX_VALUE;
            for (LatLng p : points) {
                minLat = Math.min(minLat, p.lat);
                maxLat = Math.max(maxLat, p.lat);
                minLon = Math.min(minLon, p.lng);
                maxLon = Math.max(maxLon, p.lng);
            }
            return new BoundingBox(minLat, minLon, maxLat, maxLon);
        }
    }
}

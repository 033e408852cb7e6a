// Stand-in for the map SDK's Overlay, for this project's tests and runs.
package com.baidu.mapapi;

import android.graphics.Canvas;
import android.graphics.Point;

/**
 * Something drawn over the map. The MapView calls draw twice per frame (the shadow pass first) and
 * hands each tap to onTap, from the top overlay down, until one returns true.
 */
public class Overlay
{
    public void draw(Canvas canvas, MapView mapView, boolean shadow)
    {
    }

    public boolean onTap(GeoPoint point, MapView mapView)
    {
        return false;
    }

    /** The tap radius in pixels for markers drawn by the stand-in's overlays. */
    static int tapRadius(MapView mapView)
    {
        return (int)(16 * mapView.getResources().getDisplayMetrics().density);
    }

    static boolean near(MapView mapView, GeoPoint tap, GeoPoint target)
    {
        if (tap == null || target == null)
        {
            return false;
        }
        Projection projection = mapView.getProjection();
        Point a = projection.toPixels(tap, null);
        Point b = projection.toPixels(target, null);
        int radius = tapRadius(mapView);
        return Math.abs(a.x - b.x) <= radius && Math.abs(a.y - b.y) <= radius;
    }
}

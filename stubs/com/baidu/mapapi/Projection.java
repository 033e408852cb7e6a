// Stand-in for the map SDK's Projection, for this project's tests and runs.
package com.baidu.mapapi;

import android.graphics.Point;

/**
 * Maps positions to the MapView's pixels and back. A plain equirectangular projection: the map
 * centre sits in the middle of the view, and at zoom level z one degree spans 256 * 2^z / 360
 * pixels both ways (north up).
 */
public class Projection
{
    private final MapView mapView;

    Projection(MapView mapView)
    {
        this.mapView = mapView;
    }

    private double pixelsPerMicrodegree()
    {
        return 256.0 * Math.pow(2, mapView.getZoomLevel()) / 360.0 / 1e6;
    }

    public Point toPixels(GeoPoint in, Point out)
    {
        if (out == null)
        {
            out = new Point();
        }
        GeoPoint centre = mapView.getMapCenter();
        double scale = pixelsPerMicrodegree();
        out.x = (int)Math.round(mapView.getWidth() / 2.0 + (in.getLongitudeE6() - centre.getLongitudeE6()) * scale);
        out.y = (int)Math.round(mapView.getHeight() / 2.0 - (in.getLatitudeE6() - centre.getLatitudeE6()) * scale);
        return out;
    }

    public GeoPoint fromPixels(int x, int y)
    {
        GeoPoint centre = mapView.getMapCenter();
        double scale = pixelsPerMicrodegree();
        int longitude = (int)Math.round(centre.getLongitudeE6() + (x - mapView.getWidth() / 2.0) / scale);
        int latitude = (int)Math.round(centre.getLatitudeE6() - (y - mapView.getHeight() / 2.0) / scale);
        return new GeoPoint(latitude, longitude);
    }
}

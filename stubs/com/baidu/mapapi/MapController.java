// Stand-in for the map SDK's map controller, for this project's tests and runs.
package com.baidu.mapapi;

/**
 * Moves and zooms its MapView. There is no animation: animateTo centres the map at once.
 */
public class MapController
{
    private final MapView mapView;

    MapController(MapView mapView)
    {
        this.mapView = mapView;
    }

    public int setZoom(int zoomLevel)
    {
        return mapView.setZoomLevel(zoomLevel);
    }

    public void animateTo(GeoPoint point)
    {
        mapView.setMapCenter(point);
    }
}

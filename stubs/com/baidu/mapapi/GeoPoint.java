// Stand-in for the map SDK's GeoPoint, for this project's tests and runs.
package com.baidu.mapapi;

/**
 * A position in microdegrees (degrees times 1e6), latitude first.
 */
public class GeoPoint
{
    private final int latitudeE6;
    private final int longitudeE6;

    public GeoPoint(int latitudeE6, int longitudeE6)
    {
        this.latitudeE6 = latitudeE6;
        this.longitudeE6 = longitudeE6;
    }

    public int getLatitudeE6()
    {
        return latitudeE6;
    }

    public int getLongitudeE6()
    {
        return longitudeE6;
    }

    @Override
    public String toString()
    {
        return "GeoPoint[" + latitudeE6 + ", " + longitudeE6 + "]";
    }
}

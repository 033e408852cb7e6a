// Stand-in for the map SDK's MKRoute, for this project's tests and runs.
package com.baidu.mapapi;

/**
 * A route from a start point to an end point and its length in metres.
 */
public class MKRoute
{
    private final GeoPoint start;
    private final GeoPoint end;
    private final int distance;

    MKRoute(GeoPoint start, GeoPoint end, int distance)
    {
        this.start = start;
        this.end = end;
        this.distance = distance;
    }

    public int getDistance()
    {
        return distance;
    }

    GeoPoint getStart()
    {
        return start;
    }

    GeoPoint getEnd()
    {
        return end;
    }
}

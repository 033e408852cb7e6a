// Stand-in for the map SDK's MKTransitRoutePlan, for this project's tests and runs.
package com.baidu.mapapi;

/**
 * One way to go by public transport from start to end, and its length in metres.
 */
public class MKTransitRoutePlan
{
    private final GeoPoint start;
    private final GeoPoint end;
    private final int distance;

    MKTransitRoutePlan(GeoPoint start, GeoPoint end, int distance)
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

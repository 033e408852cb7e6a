// Stand-in for the map SDK's MKTransitRoutePlan, for this project's tests and runs.
package com.baidu.mapapi;

/**
 * One way to go by public transport from start to end, and its length in metres.
 */
public class MKTransitRoutePlan extends MKRoute
{
    MKTransitRoutePlan(GeoPoint start, GeoPoint end, int distance)
    {
        super(start, end, distance);
    }
}

// Stand-in for the map SDK's driving and walking route plan, for this project's tests and runs.
package com.baidu.mapapi;

/**
 * One way to drive or walk from start to end: its routes, one after another.
 */
public class MKRoutePlan
{
    private final MKRoute[] routes;

    MKRoutePlan(MKRoute... routes)
    {
        this.routes = routes;
    }

    public MKRoute getRoute(int index)
    {
        return routes[index];
    }
}

// Stand-in for the map SDK's MKTransitRouteResult, for this project's tests and runs.
package com.baidu.mapapi;

/**
 * The plans a transit search found.
 */
public class MKTransitRouteResult
{
    private final MKTransitRoutePlan[] plans;

    MKTransitRouteResult(MKTransitRoutePlan... plans)
    {
        this.plans = plans;
    }

    public int getNumPlan()
    {
        return plans.length;
    }

    public MKTransitRoutePlan getPlan(int index)
    {
        return plans[index];
    }
}

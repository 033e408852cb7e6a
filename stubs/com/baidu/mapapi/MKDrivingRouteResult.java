// Stand-in for the map SDK's MKDrivingRouteResult, for this project's tests and runs.
package com.baidu.mapapi;

/**
 * The plans a driving search found.
 */
public class MKDrivingRouteResult
{
    private final MKRoutePlan[] plans;

    MKDrivingRouteResult(MKRoutePlan... plans)
    {
        this.plans = plans;
    }

    public int getNumPlan()
    {
        return plans.length;
    }

    public MKRoutePlan getPlan(int index)
    {
        return plans[index];
    }
}

// Stand-in for the map SDK's MKWalkingRouteResult, for this project's tests and runs.
package com.baidu.mapapi;

/**
 * The plans a walking search found.
 */
public class MKWalkingRouteResult
{
    private final MKRoutePlan[] plans;

    MKWalkingRouteResult(MKRoutePlan... plans)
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

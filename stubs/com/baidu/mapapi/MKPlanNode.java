// Stand-in for the map SDK's MKPlanNode, for this project's tests and runs.
package com.baidu.mapapi;

/**
 * One end of a route search, given by its position.
 */
public class MKPlanNode
{
    public GeoPoint pt = null;
}

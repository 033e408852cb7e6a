// Stand-in for the map SDK's MKSearchListener, for this project's tests and runs.
package com.baidu.mapapi;

/**
 * Hears the answers of MKSearch on the main thread. iError is 0 with a result, else the result is
 * null.
 */
public interface MKSearchListener
{
    void onGetAddrResult(MKAddrInfo result, int iError);

    void onGetBusDetailResult(MKBusLineResult result, int iError);

    void onGetDrivingRouteResult(MKDrivingRouteResult result, int iError);

    void onGetPoiResult(MKPoiResult result, int type, int iError);

    void onGetTransitRouteResult(MKTransitRouteResult result, int iError);

    void onGetWalkingRouteResult(MKWalkingRouteResult result, int iError);
}

// Stand-in for the map SDK's MKPoiInfo, for this project's tests and runs.
package com.baidu.mapapi;

/**
 * One place found by a search.
 */
public class MKPoiInfo
{
    public String name;
    public String address;
    public String phoneNum;
    public String postCode;
    public GeoPoint pt;
}

// Stand-in for the map SDK's MKPoiResult, for this project's tests and runs.
package com.baidu.mapapi;

import java.util.ArrayList;

/**
 * The places a search found, all on one page.
 */
public class MKPoiResult
{
    private final ArrayList<MKPoiInfo> pois;

    MKPoiResult(ArrayList<MKPoiInfo> pois)
    {
        this.pois = pois;
    }

    public int getCurrentNumPois()
    {
        return pois.size();
    }

    public ArrayList<MKPoiInfo> getAllPoi()
    {
        return pois;
    }

    public MKPoiInfo getPoi(int index)
    {
        return pois.get(index);
    }
}

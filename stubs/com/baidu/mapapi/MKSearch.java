// Stand-in for the map SDK's MKSearch, for this project's tests and runs.
package com.baidu.mapapi;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Searches with no map service: places come from a small list carried here (a few in Beijing,
 * Shanghai and Hangzhou), and a route search answers one plan, a single route from the start to
 * the end point whose distance is the great-circle metres between them. The policies change
 * nothing here. Every answer reaches the listener on the main thread, after the call returns;
 * nothing found comes back as RESULT_NOT_FOUND with a null result.
 */
public class MKSearch
{
    /** The error code of an answer that found nothing. */
    public static final int RESULT_NOT_FOUND = 100;

    private static final double EARTH_RADIUS_METRES = 6371000.0;

    /**
     * Unlike the SDK's MKSearch, which sends each search to the online map service, answers here
     * come only from this fixed list, so a place that is not in it is never found.
     */
    private static final Place[] PLACES = {
        new Place("Tian'anmen Square", "Beijing", "Dongchang'an Street, Dongcheng District", "", "100006", 39905500, 116397600),
        new Place("National Museum", "Beijing", "16 East Chang'an Avenue, Dongcheng District", "010-0000-0101", "100006", 39905000, 116401500),
        new Place("Palace Museum", "Beijing", "4 Jingshan Front Street, Dongcheng District", "010-0000-0102", "100009", 39916300, 116397200),
        new Place("Temple of Heaven", "Beijing", "Tiantan Road, Dongcheng District", "", "100050", 39882200, 116406600),
        new Place("Summer Palace", "Beijing", "19 Xinjiangongmen Road, Haidian District", "010-0000-0103", "100091", 39999900, 116275500),
        new Place("Beijing Railway Station", "Beijing", "Maojiawan Hutong, Dongcheng District", "", "", 39902900, 116427200),
        new Place("The Bund", "Shanghai", "Zhongshan East 1st Road, Huangpu District", "", "200002", 31240000, 121490000),
        new Place("Oriental Pearl Tower", "Shanghai", "1 Century Avenue, Pudong New Area", "021-0000-0201", "200120", 31239700, 121499800),
        new Place("Yu Garden", "Shanghai", "218 Anren Street, Huangpu District", "021-0000-0202", "200010", 31227200, 121492100),
        new Place("Shanghai Railway Station", "Shanghai", "303 Moling Road, Jing'an District", "", "200070", 31249400, 121455400),
        new Place("West Lake", "Hangzhou", "1 Longjing Road, Xihu District", "", "310007", 30242000, 120150000),
        new Place("Lingyin Temple", "Hangzhou", "1 Fayun Lane, Xihu District", "0571-0000-0301", "310013", 30240800, 120101000),
        new Place("Hangzhou Railway Station", "Hangzhou", "1 Huancheng East Road, Shangcheng District", "", "310009", 30243200, 120182200),
    };

    private MKSearchListener listener = null;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public boolean init(BMapManager mapManager, MKSearchListener listener)
    {
        this.listener = listener;
        return mapManager != null && listener != null;
    }

    public int setDrivingPolicy(int policy)
    {
        // The policy argument is ignored and 0 is returned, whereas in the SDK the driving policy
        // decides how routes are planned.
        return 0;
    }

    public int setTransitPolicy(int policy)
    {
        // Transit policy is ignored here too, unlike the SDK, where it changes which transit plans
        // come back.
        return 0;
    }

    /**
     * Places in the city (its name, any case) whose name or address holds the keyword.
     */
    public int poiSearchInCity(String city, String key)
    {
        ArrayList<MKPoiInfo> found = new ArrayList<MKPoiInfo>();
        for (Place place : PLACES)
        {
            if (city != null && place.city.equalsIgnoreCase(city.trim()) && place.matches(key))
            {
                found.add(place.toPoiInfo());
            }
        }
        answerPoi(found);
        return 0;
    }

    /**
     * Places within radius metres of the point whose name or address holds the keyword, nearest
     * first.
     */
    public int poiSearchNearBy(String key, GeoPoint pt, int radius)
    {
        ArrayList<MKPoiInfo> found = new ArrayList<MKPoiInfo>();
        ArrayList<Double> distances = new ArrayList<Double>();
        if (pt != null)
        {
            for (Place place : PLACES)
            {
                double d = distance(pt, place.point);
                if (d <= radius && place.matches(key))
                {
                    int i = 0;
                    while (i < distances.size() && distances.get(i) <= d)
                    {
                        i++;
                    }
                    distances.add(i, d);
                    found.add(i, place.toPoiInfo());
                }
            }
        }
        answerPoi(found);
        return 0;
    }

    /**
     * The address and city of the place nearest to the point.
     */
    public int reverseGeocode(GeoPoint pt)
    {
        Place nearest = null;
        if (pt != null)
        {
            for (Place place : PLACES)
            {
                if (nearest == null || distance(pt, place.point) < distance(pt, nearest.point))
                {
                    nearest = place;
                }
            }
        }
        final MKAddrInfo info;
        if (nearest != null)
        {
            info = new MKAddrInfo();
            info.strAddr = nearest.address;
            info.addressComponents.city = nearest.city;
        }
        else
        {
            info = null;
        }
        handler.post(new Runnable()
        {
            public void run()
            {
                listener.onGetAddrResult(info, info != null ? 0 : RESULT_NOT_FOUND);
            }
        });
        return 0;
    }

    public int drivingSearch(String startCity, MKPlanNode start, String endCity, MKPlanNode end)
    {
        final MKRoute route = route(start, end);
        handler.post(new Runnable()
        {
            public void run()
            {
                if (route != null)
                {
                    listener.onGetDrivingRouteResult(new MKDrivingRouteResult(new MKRoutePlan(route)), 0);
                }
                else
                {
                    listener.onGetDrivingRouteResult(null, RESULT_NOT_FOUND);
                }
            }
        });
        return 0;
    }

    public int walkingSearch(String startCity, MKPlanNode start, String endCity, MKPlanNode end)
    {
        final MKRoute route = route(start, end);
        handler.post(new Runnable()
        {
            public void run()
            {
                if (route != null)
                {
                    listener.onGetWalkingRouteResult(new MKWalkingRouteResult(new MKRoutePlan(route)), 0);
                }
                else
                {
                    listener.onGetWalkingRouteResult(null, RESULT_NOT_FOUND);
                }
            }
        });
        return 0;
    }

    public int transitSearch(String city, MKPlanNode start, MKPlanNode end)
    {
        final MKRoute route = route(start, end);
        handler.post(new Runnable()
        {
            public void run()
            {
                if (route != null)
                {
                    // The transit plan is one start-to-end leg with no lines or transfers, where
                    // the SDK's transit plans describe the lines to ride.
                    listener.onGetTransitRouteResult(new MKTransitRouteResult(
                            new MKTransitRoutePlan(route.getStart(), route.getEnd(), route.getDistance())), 0);
                }
                else
                {
                    listener.onGetTransitRouteResult(null, RESULT_NOT_FOUND);
                }
            }
        });
        return 0;
    }

    private void answerPoi(ArrayList<MKPoiInfo> found)
    {
        final MKPoiResult result = found.isEmpty() ? null : new MKPoiResult(found);
        handler.post(new Runnable()
        {
            public void run()
            {
                listener.onGetPoiResult(result, 0, result != null ? 0 : RESULT_NOT_FOUND);
            }
        });
    }

    /** A route needs both points; from a point to itself there is none. */
    private static MKRoute route(MKPlanNode start, MKPlanNode end)
    {
        if (start == null || end == null || start.pt == null || end.pt == null
                || (start.pt.getLatitudeE6() == end.pt.getLatitudeE6() && start.pt.getLongitudeE6() == end.pt.getLongitudeE6()))
        {
            return null;
        }
        // The route is one straight segment whose length is the great-circle distance, while the
        // SDK's routes follow roads in steps, so their lengths are never shorter than this.
        return new MKRoute(start.pt, end.pt, (int)Math.round(distance(start.pt, end.pt)));
    }

    /** Great-circle distance in metres (haversine). */
    static double distance(GeoPoint a, GeoPoint b)
    {
        double lat1 = Math.toRadians(a.getLatitudeE6() / 1e6);
        double lat2 = Math.toRadians(b.getLatitudeE6() / 1e6);
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians((b.getLongitudeE6() - a.getLongitudeE6()) / 1e6);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_METRES * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }

    private static class Place
    {
        final String name;
        final String city;
        final String address;
        final String phone;
        final String postCode;
        final GeoPoint point;

        Place(String name, String city, String address, String phone, String postCode, int latitudeE6, int longitudeE6)
        {
            this.name = name;
            this.city = city;
            this.address = address;
            this.phone = phone;
            this.postCode = postCode;
            this.point = new GeoPoint(latitudeE6, longitudeE6);
        }

        boolean matches(String key)
        {
            if (key == null || key.trim().length() == 0)
            {
                return false;
            }
            String k = key.trim().toLowerCase(Locale.ROOT);
            return name.toLowerCase(Locale.ROOT).contains(k) || address.toLowerCase(Locale.ROOT).contains(k);
        }

        MKPoiInfo toPoiInfo()
        {
            MKPoiInfo info = new MKPoiInfo();
            info.name = name;
            info.address = address;
            info.phoneNum = phone;
            info.postCode = postCode;
            info.pt = point;
            return info;
        }
    }
}

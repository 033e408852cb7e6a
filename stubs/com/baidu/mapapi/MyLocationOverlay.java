// Stand-in for the map SDK's MyLocationOverlay, for this project's tests and runs.
package com.baidu.mapapi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;

/**
 * Shows the device's position, the last known one that Android's LocationManager holds, while
 * enabled. A tap on it calls dispatchTap. The compass is not drawn.
 */
public class MyLocationOverlay extends Overlay
{
    private final Context context;
    private final MapView mapView;
    private boolean myLocationEnabled = false;

    public MyLocationOverlay(Context context, MapView mapView)
    {
        this.context = context;
        this.mapView = mapView;
    }

    public boolean enableMyLocation()
    {
        myLocationEnabled = true;
        mapView.invalidate();
        return true;
    }

    public void disableMyLocation()
    {
        myLocationEnabled = false;
        mapView.invalidate();
    }

    public boolean enableCompass()
    {
        return true;
    }

    public void disableCompass()
    {
    }

    /**
     * The last known position while enabled, else null.
     */
    public GeoPoint getMyLocation()
    {
        if (!myLocationEnabled)
        {
            return null;
        }
        Location location = MKLocationManager.getLastKnownLocation(context);
        if (location == null)
        {
            return null;
        }
        return new GeoPoint((int)(location.getLatitude() * 1e6), (int)(location.getLongitude() * 1e6));
    }

    protected boolean dispatchTap()
    {
        return false;
    }

    @Override
    public boolean onTap(GeoPoint point, MapView mapView)
    {
        if (near(mapView, point, getMyLocation()))
        {
            dispatchTap();
            return true;
        }
        return false;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow)
    {
        GeoPoint location = getMyLocation();
        if (!shadow && location != null)
        {
            Point p = mapView.getProjection().toPixels(location, null);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.BLUE);
            canvas.drawCircle(p.x, p.y, tapRadius(mapView) / 2f, paint);
        }
    }
}

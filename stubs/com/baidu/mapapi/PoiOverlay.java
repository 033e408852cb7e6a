// Stand-in for the map SDK's PoiOverlay, for this project's tests and runs.
package com.baidu.mapapi;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import java.util.ArrayList;

/**
 * Marks the places of a search result. A tap on a mark calls onTap with its index.
 */
public class PoiOverlay extends Overlay
{
    private final ArrayList<MKPoiInfo> pois = new ArrayList<MKPoiInfo>();

    public PoiOverlay(Activity activity, MapView mapView)
    {
    }

    public void setData(ArrayList<MKPoiInfo> data)
    {
        pois.clear();
        if (data != null)
        {
            pois.addAll(data);
        }
    }

    public MKPoiInfo getPoi(int index)
    {
        return pois.get(index);
    }

    protected boolean onTap(int index)
    {
        return true;
    }

    @Override
    public boolean onTap(GeoPoint point, MapView mapView)
    {
        for (int i = 0; i < pois.size(); i++)
        {
            if (near(mapView, point, pois.get(i).pt))
            {
                return onTap(i);
            }
        }
        return false;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow)
    {
        if (shadow)
        {
            return;
        }
        // Each place is a plain red dot here, where the SDK's PoiOverlay draws marker images.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.RED);
        for (MKPoiInfo poi : pois)
        {
            Point p = mapView.getProjection().toPixels(poi.pt, null);
            canvas.drawCircle(p.x, p.y, tapRadius(mapView) / 2f, paint);
        }
    }
}

// Stand-in for the map SDK's RouteOverlay, for this project's tests and runs.
package com.baidu.mapapi;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

/**
 * Draws a driving or walking route as a line from its start to its end.
 */
public class RouteOverlay extends Overlay
{
    public MKRoute mRoute = null;

    public RouteOverlay(Activity activity, MapView mapView)
    {
    }

    public void setData(MKRoute route)
    {
        mRoute = route;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow)
    {
        if (!shadow && mRoute != null)
        {
            drawLine(canvas, mapView, mRoute.getStart(), mRoute.getEnd(), Color.rgb(0x30, 0x60, 0xD0));
        }
    }

    static void drawLine(Canvas canvas, MapView mapView, GeoPoint from, GeoPoint to, int color)
    {
        Point a = mapView.getProjection().toPixels(from, null);
        Point b = mapView.getProjection().toPixels(to, null);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStrokeWidth(4 * mapView.getResources().getDisplayMetrics().density);
        canvas.drawLine(a.x, a.y, b.x, b.y, paint);
    }
}

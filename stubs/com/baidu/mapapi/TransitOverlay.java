// Stand-in for the map SDK's TransitOverlay, for this project's tests and runs.
package com.baidu.mapapi;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;

/**
 * Draws a transit plan as a line from its start to its end.
 */
public class TransitOverlay extends Overlay
{
    public MKTransitRoutePlan mPlan = null;

    public TransitOverlay(Activity activity, MapView mapView)
    {
    }

    public void setData(MKTransitRoutePlan plan)
    {
        mPlan = plan;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow)
    {
        if (!shadow && mPlan != null)
        {
            RouteOverlay.drawLine(canvas, mapView, mPlan.getStart(), mPlan.getEnd(), Color.rgb(0x20, 0xA0, 0x40));
        }
    }
}

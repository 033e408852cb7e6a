// Stand-in for the map SDK's MapView, for this project's tests and runs.
package com.baidu.mapapi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * A map view with no map tiles: a plain background on which its overlays draw themselves. It
 * keeps a centre and a zoom level (see Projection), and turns a tap into the overlays' onTap,
 * from the top (last) overlay down, until one takes it.
 */
public class MapView extends View
{
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    private final Projection projection = new Projection(this);
    private GeoPoint mapCenter = new GeoPoint(0, 0);
    private int zoomLevel = 12;
    private float downX;
    private float downY;

    public MapView(Context context)
    {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public List<Overlay> getOverlays()
    {
        return overlays;
    }

    public MapController getController()
    {
        return controller;
    }

    public Projection getProjection()
    {
        return projection;
    }

    public GeoPoint getMapCenter()
    {
        return mapCenter;
    }

    public int getZoomLevel()
    {
        return zoomLevel;
    }

    public void setBuiltInZoomControls(boolean on)
    {
    }

    public void setDrawOverlayWhenZooming(boolean on)
    {
    }

    void setMapCenter(GeoPoint point)
    {
        if (point != null)
        {
            mapCenter = point;
            invalidate();
        }
    }

    /** Levels run from 3 to 18; others are brought into that range. */
    int setZoomLevel(int level)
    {
        zoomLevel = Math.max(3, Math.min(18, level));
        invalidate();
        return zoomLevel;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        canvas.drawColor(Color.rgb(0xEE, 0xEB, 0xE3));
        for (Overlay overlay : new ArrayList<Overlay>(overlays))
        {
            overlay.draw(canvas, this, true);
            overlay.draw(canvas, this, false);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        switch (event.getActionMasked())
        {
        case MotionEvent.ACTION_DOWN:
            downX = event.getX();
            downY = event.getY();
            return true;
        case MotionEvent.ACTION_UP:
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            if (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop)
            {
                performClick();
                dispatchTap(projection.fromPixels((int)event.getX(), (int)event.getY()));
            }
            return true;
        default:
            return true;
        }
    }

    private boolean dispatchTap(GeoPoint point)
    {
        List<Overlay> copy = new ArrayList<Overlay>(overlays);
        for (int i = copy.size() - 1; i >= 0; i--)
        {
            if (copy.get(i).onTap(point, this))
            {
                return true;
            }
        }
        return false;
    }
}

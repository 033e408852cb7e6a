package com.dorvotor.android.traveller.ui;

import android.view.MotionEvent;
import android.view.View;

/**
 * Pans an ImageZoomState as a finger drags over the view: the picture follows the finger.
 */
public class ImageZoomListener implements View.OnTouchListener
{
    private ImageZoomState state = null;
    
    private float lastX = 0F;
    private float lastY = 0F;
    
    public void setZoomState(ImageZoomState state)
    {
        this.state = state;
    }
    
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        if (state == null)
        {
            return false;
        }
        
        float x = event.getX();
        float y = event.getY();
        
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                lastX = x;
                lastY = y;
                break;
                
            case MotionEvent.ACTION_MOVE:
                if (v.getWidth() > 0 && v.getHeight() > 0)
                {
                    // A drag across the whole view at zoom 1 moves the pan by one view's worth.
                    float dx = (x - lastX) / v.getWidth();
                    float dy = (y - lastY) / v.getHeight();
                    state.setPanX(state.getPanX() - dx / state.getZoom());
                    state.setPanY(state.getPanY() - dy / state.getZoom());
                    state.notifyObservers();
                }
                lastX = x;
                lastY = y;
                break;
        }
        return true;
    }
}

package com.dorvotor.android.traveller.ui;

import java.util.Observable;

/**
 * Zoom and pan of the picture shown by ImageZoomView. The pan is the point of the picture at the
 * centre of the view, as fractions of its width and height (0.5, 0.5 is the middle). Each setter
 * marks the state changed; notifyObservers then lets the view redraw.
 */
public class ImageZoomState extends Observable
{
    private float zoom = 1F;
    private float panX = 0.5F;
    private float panY = 0.5F;
    
    public float getZoom()
    {
        return zoom;
    }
    
    /**
     * Sets the zoom; a value of 0 or below is refused, so the zoom stays above 0.
     */
    public void setZoom(float zoom)
    {
        if (zoom > 0F && zoom != this.zoom)
        {
            this.zoom = zoom;
            setChanged();
        }
    }
    
    public float getPanX()
    {
        return panX;
    }
    
    public void setPanX(float panX)
    {
        if (panX != this.panX)
        {
            this.panX = panX;
            setChanged();
        }
    }
    
    public float getPanY()
    {
        return panY;
    }
    
    public void setPanY(float panY)
    {
        if (panY != this.panY)
        {
            this.panY = panY;
            setChanged();
        }
    }
}

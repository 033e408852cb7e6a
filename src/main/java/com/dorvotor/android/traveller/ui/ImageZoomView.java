package com.dorvotor.android.traveller.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.Observable;
import java.util.Observer;

/**
 * Shows the part of a picture that the pan and zoom of an ImageZoomState select. At zoom 1 the
 * whole picture fits the view; at zoom 2 half its width and height fill the same space. The view
 * redraws whenever the state notifies its observers.
 */
public class ImageZoomView extends View implements Observer
{
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect rectSrc = new Rect();
    private final Rect rectDst = new Rect();
    
    private Bitmap bitmap = null;
    private ImageZoomState state = null;
    
    public ImageZoomView(Context context)
    {
        super(context);
    }
    
    public ImageZoomView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    public void setImage(Bitmap bitmap)
    {
        this.bitmap = bitmap;
        invalidate();
    }
    
    public void setZoomState(ImageZoomState state)
    {
        if (this.state != null)
        {
            this.state.deleteObserver(this);
        }
        this.state = state;
        if (state != null)
        {
            state.addObserver(this);
        }
        invalidate();
    }
    
    @Override
    public void update(Observable observable, Object data)
    {
        invalidate();
    }
    
    @Override
    protected void onDraw(Canvas canvas)
    {
        if (bitmap == null || state == null || bitmap.isRecycled())
        {
            return;
        }
        
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        if (viewWidth <= 0 || viewHeight <= 0 || bitmapWidth <= 0 || bitmapHeight <= 0)
        {
            return;
        }
        
        // View pixels per picture pixel: the scale that fits the picture, times the zoom.
        float scale = Math.min((float)viewWidth / bitmapWidth, (float)viewHeight / bitmapHeight) * state.getZoom();
        
        // The part of the picture that would fill the whole view, centred on the pan point.
        float left = state.getPanX() * bitmapWidth - viewWidth / scale / 2;
        float top = state.getPanY() * bitmapHeight - viewHeight / scale / 2;
        float right = left + viewWidth / scale;
        float bottom = top + viewHeight / scale;
        
        // Keep the source inside the picture, and place what remains where it falls in the view.
        rectSrc.set((int)Math.max(left, 0), (int)Math.max(top, 0),
                (int)Math.min(right, bitmapWidth), (int)Math.min(bottom, bitmapHeight));
        if (rectSrc.width() <= 0 || rectSrc.height() <= 0)
        {
            return;
        }
        rectDst.set(Math.round((rectSrc.left - left) * scale), Math.round((rectSrc.top - top) * scale),
                Math.round((rectSrc.right - left) * scale), Math.round((rectSrc.bottom - top) * scale));
        
        canvas.drawBitmap(bitmap, rectSrc, rectDst, paint);
    }
}

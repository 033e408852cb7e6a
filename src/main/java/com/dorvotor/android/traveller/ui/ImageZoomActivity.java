/*
 * Shows one image file full screen with touch and button zoom. onCreate takes the file path from
 * the intent's "Image" extra and decodes it on a worker thread. The handler, running on the main
 * thread, then hides the progress bar, hands the bitmap to the view and creates the ImageZoomState
 * that the view, the touch listener and the zoom buttons all act on. The bitmap is recycled by
 * onDestroy, or by the handler when decoding ends after the screen has closed.
 */
package com.dorvotor.android.traveller.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.ZoomControls;

import com.dorvotor.android.traveller.R;

public class ImageZoomActivity extends Activity
{
    private ImageZoomView imageZoomView = null;
    private ProgressBar progressBar = null;
    private ZoomControls imageZoomControls = null;
    private ImageZoomState imageZoomState = null;
    private ImageZoomListener imageZoomListener = null;
    
    private String image = null;
    private Bitmap bitmap = null;
    
    private Handler handler = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setContentView(R.layout.imagezoom);
        
        Intent intent = getIntent();
        // getExtras() is used without a null check, so any caller must pass the path.
        image = intent.getExtras().getString("Image");
        
        imageZoomView = (ImageZoomView)findViewById(R.id.imageZoomView);
        
        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);
        
        imageZoomControls = (ZoomControls)findViewById(R.id.imageZoomControls);
        imageZoomControls.setOnZoomInClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The zoom state exists only once the image has been loaded
                if (imageZoomState == null)
                {
                    return;
                }
                // Each tap moves the zoom by 0.25 from the reset value of 1, so two taps in give
                // 1.5 and one tap out gives 0.75. No limit is applied here.
                float z = imageZoomState.getZoom() + 0.25F;
                imageZoomState.setZoom(z);
                imageZoomState.notifyObservers();
            }
        });
        
        imageZoomControls.setOnZoomOutClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (imageZoomState == null)
                {
                    return;
                }
                float z = imageZoomState.getZoom() - 0.25F;
                imageZoomState.setZoom(z);
                imageZoomState.notifyObservers();
            }
        });
        
        handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                // Decoding that ends after the screen closed frees its bitmap here and shows nothing.
                if (isDestroyed())
                {
                    if (bitmap != null)
                    {
                        bitmap.recycle();
                    }
                    return;
                }
                // The message content is ignored; any message means decoding has ended. bitmap is
                // null if BitmapFactory could not decode the file.
                progressBar.setVisibility(View.GONE);
                
                imageZoomView.setImage(bitmap);
                
                // A fresh state is made for each load and shared by the view and the touch
                // listener, so touch and button zoom change the same values.
                imageZoomState = new ImageZoomState();
                imageZoomView.setZoomState(imageZoomState);
                
                imageZoomListener = new ImageZoomListener();
                imageZoomListener.setZoomState(imageZoomState);
                imageZoomView.setOnTouchListener(imageZoomListener);
                
                resetZoomState();
            }
        };

        new Thread()
        {
            @Override
            public void run()
            {
                // bitmap is written here and read on the main thread once the message arrives.
                bitmap = BitmapFactory.decodeFile(image);
                
                handler.sendEmptyMessage(0);
            }
        }.start();
    }
    
    @Override
    protected void onDestroy()
    {
        // bitmap is still null if decoding has not finished when the screen closes; the handler
        // then frees it.
        if (bitmap != null)
        {
            bitmap.recycle();
        }
        
        super.onDestroy();
    }

    private void resetZoomState()
    {
        // Pan starts at 0.5 on both axes and zoom at 1, the value the zoom buttons step from.
        imageZoomState.setPanX(0.5f);
        imageZoomState.setPanY(0.5f);
        imageZoomState.setZoom(1F);
        imageZoomState.notifyObservers();
    }
}

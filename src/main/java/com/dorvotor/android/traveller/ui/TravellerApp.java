/*
 * Application object that starts the map SDK with the process and keeps state shared by all
 * screens. onCreate stores the instance in the static mDemoApp before initializing the map
 * manager, so the static listener can reach the application context when the SDK reports back. The
 * listener shows toasts for network and key errors and clears m_bKeyRight when the key is
 * rejected. Five copy ids, each 0 until set, are kept here for screens to read and write.
 */
package com.dorvotor.android.traveller.ui;

import android.app.Application;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;
import com.dorvotor.android.traveller.R;

public class TravellerApp extends Application
{
    /**
     * Set first thing in onCreate; the listener reads it without a null check.
     */
    static TravellerApp mDemoApp;

    BMapManager mBMapMan = null;
    String mStrKey = "YOUR_BAIDU_MAP_KEY";
    /**
     * Starts true and is only ever set to false, by the permission callback.
     */
    boolean m_bKeyRight = true;
    
    int copySpotId = 0;
    int copyFoodId = 0;
    int copyProductId = 0;
    int copyHotelId = 0;
    int copySpendingId = 0;

    @Override
    public void onCreate()
    {
        mDemoApp = this;
        mBMapMan = new BMapManager(this);
        
        // The listener created here can run callbacks that reach the application through mDemoApp,
        // which is already set above.
        mBMapMan.init(mStrKey, new MyGeneralListener());

        super.onCreate();
    }

    @Override
    public void onTerminate()
    {
        if (mBMapMan != null)
        {
            mBMapMan.destroy();
            mBMapMan = null;
        }

        super.onTerminate();
    }

    static class MyGeneralListener implements MKGeneralListener
    {
        @Override
        public void onGetNetworkState(int iError)
        {
            // Shown for every network-state callback, whatever iError holds.
            Toast.makeText(TravellerApp.mDemoApp.getApplicationContext(), R.string.string_networkerror, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onGetPermissionState(int iError)
        {
            // 300: the map key was rejected
            if (iError == 300)
            {
                Toast.makeText(TravellerApp.mDemoApp.getApplicationContext(), R.string.string_keyerror, Toast.LENGTH_LONG).show();
                TravellerApp.mDemoApp.m_bKeyRight = false;
            }
        }
    }
    
    public int getCopySpotId()
    {
        return copySpotId;
    }
    
    public void setCopySpotId(int copySpotId)
    {
        this.copySpotId = copySpotId;
    }
    
    public int getCopyFoodId()
    {
        return copyFoodId;
    }
    
    public void setCopyFoodId(int copyFoodId)
    {
        this.copyFoodId = copyFoodId;
    }
    
    public int getCopyProductId()
    {
        return copyProductId;
    }
    
    public void setCopyProductId(int copyProductId)
    {
        this.copyProductId = copyProductId;
    }
    
    public int getCopyHotelId()
    {
        return copyHotelId;
    }
    
    public void setCopyHotelId(int copyHotelId)
    {
        this.copyHotelId = copyHotelId;
    }
    
    public int getCopySpendingId()
    {
        return copySpendingId;
    }
    
    public void setCopySpendingId(int copySpendingId)
    {
        this.copySpendingId = copySpendingId;
    }
}

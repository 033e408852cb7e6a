// Stand-in for the map SDK's BMapManager, for this project's tests and runs.
package com.baidu.mapapi;

import android.content.Context;

/**
 * The map manager. No map service can be reached here and no key is ever accepted: init refuses
 * every key through the listener (300, the key is refused). Start and stop change nothing here.
 */
public class BMapManager
{
    /** The code given to onGetPermissionState for a refused key. */
    static final int PERMISSION_KEY_REFUSED = 300;

    private final Context context;
    private MKLocationManager locationManager = null;

    public BMapManager(Context context)
    {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Always refuses the key: the listener hears onGetPermissionState(300) before init returns.
     */
    public boolean init(String strKey, MKGeneralListener listener)
    {
        if (listener != null)
        {
            listener.onGetPermissionState(PERMISSION_KEY_REFUSED);
        }
        return false;
    }

    public boolean start()
    {
        return true;
    }

    public boolean stop()
    {
        return true;
    }

    public void destroy()
    {
        locationManager = null;
    }

    public MKLocationManager getLocationManager()
    {
        if (locationManager == null)
        {
            locationManager = new MKLocationManager(context);
        }
        return locationManager;
    }
}

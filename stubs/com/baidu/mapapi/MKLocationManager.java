// Stand-in for the map SDK's location manager, for this project's tests and runs.
package com.baidu.mapapi;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands its listeners the device's last known position as Android's LocationManager keeps it
 * (the newest of the GPS, network and passive providers), on the main thread.
 */
public class MKLocationManager
{
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<LocationListener> listeners = new ArrayList<LocationListener>();

    MKLocationManager(Context context)
    {
        this.context = context;
    }

    public void requestLocationUpdates(final LocationListener listener)
    {
        if (listener == null || listeners.contains(listener))
        {
            return;
        }
        listeners.add(listener);
        handler.post(new Runnable()
        {
            public void run()
            {
                Location location = getLastKnownLocation(context);
                // A listener removed before this runs hears nothing.
                if (location != null && listeners.contains(listener))
                {
                    listener.onLocationChanged(location);
                }
            }
        });
    }

    public void removeUpdates(LocationListener listener)
    {
        listeners.remove(listener);
    }

    /**
     * The newest fix any provider holds, or null when there is none or location is not allowed.
     */
    static Location getLastKnownLocation(Context context)
    {
        LocationManager manager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null)
        {
            return null;
        }
        Location best = null;
        String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER};
        for (String provider : providers)
        {
            try
            {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime()))
                {
                    best = location;
                }
            }
            catch (SecurityException e)
            {
                // Not allowed to read this provider
            }
            catch (IllegalArgumentException e)
            {
                // No such provider on this device
            }
        }
        return best;
    }
}

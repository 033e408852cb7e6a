// Stand-in for the map SDK's location listener, for this project's tests and runs.
package com.baidu.mapapi;

import android.location.Location;

/**
 * Receives the device's position from MKLocationManager.
 */
public interface LocationListener
{
    void onLocationChanged(Location location);
}

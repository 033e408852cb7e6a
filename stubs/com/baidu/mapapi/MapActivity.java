// Stand-in for the map SDK's MapActivity, for this project's tests and runs.
package com.baidu.mapapi;

import android.app.Activity;

/**
 * An Activity that shows a MapView. initMapActivity ties it to the map manager.
 */
public abstract class MapActivity extends Activity
{
    public boolean initMapActivity(BMapManager mapManager)
    {
        return mapManager != null;
    }

    protected abstract boolean isRouteDisplayed();
}

// Stand-in for the map SDK's general listener, for this project's tests and runs.
package com.baidu.mapapi;

/**
 * Told by BMapManager about the network and about the key given to init.
 */
public interface MKGeneralListener
{
    void onGetNetworkState(int iError);

    void onGetPermissionState(int iError);
}

// Stand-in for the map SDK's MKAddrInfo, for this project's tests and runs.
package com.baidu.mapapi;

/**
 * The answer to a reverse geocode: an address and its parts.
 */
public class MKAddrInfo
{
    public String strAddr;
    public MKGeocoderAddressComponent addressComponents = new MKGeocoderAddressComponent();
}

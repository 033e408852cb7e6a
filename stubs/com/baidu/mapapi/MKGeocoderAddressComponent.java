// Stand-in for the map SDK's address parts of a geocoder answer, for this project's tests and runs.
package com.baidu.mapapi;

/**
 * The parts of an address; the city alone is given.
 */
public class MKGeocoderAddressComponent
{
    public String city;
}

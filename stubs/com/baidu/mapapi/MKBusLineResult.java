// Stand-in for the map SDK's MKBusLineResult, for this project's tests and runs.
package com.baidu.mapapi;

/**
 * A bus line's details. The stand-in never searches bus lines, so none is ever made.
 */
public class MKBusLineResult
{
}

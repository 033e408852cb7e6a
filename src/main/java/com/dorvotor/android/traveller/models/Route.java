/*
 * Holds one route between a start and an end point for a trip and action. Each end has
 * coordinates, a name, a city and a street address, alongside a transport mode, a strategy string
 * and a plan index. It is a plain bean: nothing checks, converts or links the fields.
 */
package com.dorvotor.android.traveller.models;

/**
 * Route
 */
public class Route { 
	private int RouteId;//Route ID
	private int TripId;// Trip ID
	private int ActionId;// Action ID
	/**
	 * Coordinates are ints. The class does no scaling or range checking, so their unit is whatever
	 * callers store.
	 */
	private int StartLongitude;// Longitude
	private int StartLatitude;// Latitude
	private String StartName;// Starting origin
	private String StartCity;// City
	private String StartAddress;// Street address
	/**
	 * The end-point fields mirror the start-point group in order and type.
	 */
	private int EndLongitude;// Longitude
	private int EndLatitude;// Latitude
	private String EndName;// Destination
	private String EndCity;// City
	private String EndAddress;// Street address
	private String Mode;// Mode of transportation
	private String Policy;// Strategy
	/**
	 * Like every int field here, it is 0 after the no-argument constructor, and the string fields
	 * start as null.
	 */
	private int PlanIndex;
	public Route(){};
	
	/**
	 * Arguments run ids first, then the start point (longitude, latitude, name, city, address),
	 * the end point in the same order, then mode, policy and plan index. Swapping two same-typed
	 * ints or strings still compiles, so order matters to callers.
	 */
	public Route(int routeId, int tripId, int actionId, int startLongitude,
			int startLatitude, String startName, String startCity,
			String startAddress, int endLongitude, int endLatitude,
			String endName, String endCity, String endAddress, String mode,
			String policy, int planIndex) {
		this.RouteId = routeId;
		this.TripId = tripId;
		this.ActionId = actionId;
		this.StartLongitude = startLongitude;
		this.StartLatitude = startLatitude;
		this.StartName = startName;
		this.StartCity = startCity;
		this.StartAddress = startAddress;
		this.EndLongitude = endLongitude;
		this.EndLatitude = endLatitude;
		this.EndName = endName;
		this.EndCity = endCity;
		this.EndAddress = endAddress;
		this.Mode = mode;
		this.Policy = policy;
		this.PlanIndex = planIndex;
	}
	public int getRouteId() {
		return RouteId;
	}
	public void setRouteId(int routeId) {
		RouteId = routeId;
	}
	public int getTripId() {
		return TripId;
	}
	public void setTripId(int tripId) {
		TripId = tripId;
	}
	public int getActionId() {
		return ActionId;
	}
	public void setActionId(int actionId) {
		ActionId = actionId;
	}
	public int getStartLongitude() {
		return StartLongitude;
	}
	public void setStartLongitude(int startLongitude) {
		StartLongitude = startLongitude;
	}
	public int getStartLatitude() {
		return StartLatitude;
	}
	public void setStartLatitude(int startLatitude) {
		StartLatitude = startLatitude;
	}
	public String getStartName() {
		return StartName;
	}
	public void setStartName(String startName) {
		StartName = startName;
	}
	public String getStartCity() {
		return StartCity;
	}
	public void setStartCity(String startCity) {
		StartCity = startCity;
	}
	public String getStartAddress() {
		return StartAddress;
	}
	public void setStartAddress(String startAddress) {
		StartAddress = startAddress;
	}
	public int getEndLongitude() {
		return EndLongitude;
	}
	public void setEndLongitude(int endLongitude) {
		EndLongitude = endLongitude;
	}
	public int getEndLatitude() {
		return EndLatitude;
	}
	public void setEndLatitude(int endLatitude) {
		EndLatitude = endLatitude;
	}
	public String getEndName() {
		return EndName;
	}
	public void setEndName(String endName) {
		EndName = endName;
	}
	public String getEndCity() {
		return EndCity;
	}
	public void setEndCity(String endCity) {
		EndCity = endCity;
	}
	public String getEndAddress() {
		return EndAddress;
	}
	public void setEndAddress(String endAddress) {
		EndAddress = endAddress;
	}
	public String getMode() {
		return Mode;
	}
	public void setMode(String mode) {
		Mode = mode;
	}
	public String getPolicy() {
		return Policy;
	}
	public void setPolicy(String policy) {
		Policy = policy;
	}
	public int getPlanIndex() {
		return PlanIndex;
	}
	public void setPlanIndex(int planIndex) {
		PlanIndex = planIndex;
	}
}

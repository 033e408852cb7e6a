/*
 * Lets the user build the routes of one trip day on a map and save them. onCreate loads the trip
 * and its routes through TripService, wires the title buttons, and then searches each saved route
 * in turn. Every search is asynchronous: the MySearchListener callbacks insert a route overlay at
 * routeIndex, redraw the map and, while isInitRouteOverlay holds, start the next search. Taps on
 * markers, search results or the location marker store a point in currentPoint and its name
 * fields, and the context menu built from that point edits routes, myDestinationOverlays and
 * myRouteOverlays, which refreshMap puts back onto the map. Saving calls TripService on a worker
 * thread and reports back through handlerProgressDialog on the main thread.
 */
package com.dorvotor.android.traveller.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.LocationListener;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKBusLineResult;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKPlanNode;
import com.baidu.mapapi.MKPoiInfo;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.MyLocationOverlay;
import com.baidu.mapapi.Overlay;
import com.baidu.mapapi.PoiOverlay;
import com.baidu.mapapi.Projection;
import com.baidu.mapapi.RouteOverlay;
import com.baidu.mapapi.TransitOverlay;
import com.dorvotor.android.traveller.R;
import com.dorvotor.android.traveller.models.Route;
import com.dorvotor.android.traveller.models.Trip;
import com.dorvotor.android.traveller.services.TripService;

import java.util.ArrayList;
import java.util.List;

/**
 * Map screen for editing the routes of one trip day.
 */
public class EditTripActivity extends MapActivity {
	/**
	 * Both ids come from the launching intent's extras and stay 0 when there are none; a tripId of
	 * 0 later selects insertTrip rather than updateTrip when saving.
	 */
	private int actionId = 0;
	private int tripId = 0;
	private TripService service = null;
	
	/**
	 * The trip being edited; when the store has none for tripId, onCreate builds a new one for
	 * actionId.
	 */
	private Trip trip = null;
	/**
	 * Ordered legs of the day: each route starts where the previous one ends, and an end of 0,0
	 * marks a route whose destination is not set yet. Coordinates are microdegree ints, the same
	 * scale GeoPoint uses.
	 */
	private List<Route> routes = null;
	// Index of the route currently being searched
	private int routeIndex = -1;	
	
	private RelativeLayout layoutTitle = null;
	private TextView txtTitle = null;
	private TextView btnSave = null;
	private TextView btnMore = null;
		
	private MapView mapView = null;
	private MyLocationOverlay2 myLocationOverlay = null;
	private LocationListener locationListener = null;
	private MKSearch mkSearch = null;
	/**
	 * Results of the last keyword search; the starting and destination menu actions set it to
	 * null, so the result markers leave the map on the next refresh.
	 */
	private MyPoiOverlay myPoiOverlay = null;	
	private MyStartingOverlay myStartingOverlay = null;
	/**
	 * One marker per route end; menu actions match these to routes by comparing coordinates, not
	 * by index.
	 */
	private List<MyDestinationOverlay> myDestinationOverlays = null;
	/**
	 * One entry per route at the same index: a route line, a transit plan or an empty holder from
	 * skipRoute. Every removal from routes must remove the matching entry so the indexes stay
	 * aligned.
	 */
	private List<MyRouteOverlay> myRouteOverlays = null;
	
	private Dialog bubbleDialog = null;
	private View bubbleView = null;
	private Dialog helpDialog = null;
	private View helpView = null;
	private View searchMapView = null;
	/**
	 * Shared by every asynchronous search and by saving; each is shown before the request starts
	 * and dismissed by the callback or handler that receives the result.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Receives the save thread's result on the main thread, where dialogs and finish() can be
	 * used.
	 */
	private Handler handlerProgressDialog = null;
	private View searchNearView = null;
	private View showLocationInfoView = null;
	private View searchRouteSettingView = null;
	
	private RadioButton rbtnMyLocation = null;
	private RadioButton rbtnStartingLocation = null;
	private RadioButton rbtnDestinationLocation = null;
	private RadioButton rbtnOtherLocation = null;
	private Spinner spinnerDestination = null;
	private ArrayAdapter<String> adapterDestination = null;
	private EditText txtCity = null;
	private EditText txtKeyword = null;
	private Spinner spinnerMode = null;
	private String[] modes = null;
	private ArrayAdapter<String> adapterMode = null;
	/**
	 * Mode and policy given to new routes; both hold display strings, and searchRoute maps them
	 * back by comparing with the same string resources.
	 */
	private String selectedMode = null;
	private Spinner spinnerPolicy = null;
	private String[] drivingPolicys = null;
	private String[] transitPolicys = null;
	private ArrayAdapter<String> adapterPolicy = null;
	private String selectedPolicy = null;
	// True while the saved routes are searched one after another on start
	private Boolean isInitRouteOverlay = false;
	// The point the context menu refers to
	private GeoPoint currentPoint = null;
	/**
	 * Name, city and address of currentPoint; a null or empty value is filled from the reverse
	 * geocode result before the menu opens.
	 */
	private String currentPointName = null;
	private String currentPointCity = null;
	private String currentPointAddress = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.edittrip);
		
		Intent intent = this.getIntent();
		Bundle b = intent.getExtras();
		if(b != null) {
			actionId = b.getInt("ActionId");
			tripId = b.getInt("TripId");
		}
		
		service = new TripService(this);
		trip = service.getTrip(tripId);
		// A missing trip becomes the next day of the action: with 2 trips already stored, the new
		// one is day 3; a null list gives day 1.
		if(trip == null) {
			trip = new Trip();
			trip.setActionId(actionId);
			List<Trip> trips = service.getActionTrips(actionId);
			if(trips != null) {
				trip.setDays(trips.size() + 1);
			} 
			else {
				trip.setDays(1);
			}
		}
		
		// Later code calls size() and add() on this list without a null check, so getTripRoutes
		// must return a list, possibly empty.
		routes = service.getTripRoutes(tripId);
		
		layoutTitle = (RelativeLayout)findViewById(R.id.relativeLayout1);
		
		txtTitle = (TextView)findViewById(R.id.txtTitle);
		txtTitle.setText(String.format(getString(R.string.title_edittrip), trip.getDays()));
		
		TravellerApp app = (TravellerApp)this.getApplication();
		// The map manager lives on the application object and is created and initialized only
		// once; start() runs on every create, and initMapActivity receives the started manager
		// before the MapView is looked up.
		if(app.mBMapMan == null) {
			app.mBMapMan = new BMapManager(getApplication());
			app.mBMapMan.init(app.mStrKey, new TravellerApp.MyGeneralListener());
		}
		app.mBMapMan.start();
		this.initMapActivity(app.mBMapMan);

		mapView = (MapView)findViewById(R.id.mapView);	
		mapView.setBuiltInZoomControls(true);
		mapView.getController().setZoom(15);
		// A long press on the map now opens the context menu, whose items depend on currentPoint.
		registerForContextMenu(mapView);
		mapView.setDrawOverlayWhenZooming(true);

		myLocationOverlay = new MyLocationOverlay2(this, mapView);
		// Registered in onResume and removed in onPause, so positions arrive only while the screen
		// is in front.
		locationListener = new LocationListener() {
			public void onLocationChanged(Location location) {
				if (location != null) {
					// Follow the current location only while no route exists
					if(routes.size() == 0) {
						// Degrees are scaled to integer microdegrees and truncated: a latitude of
						// 39.9 becomes 39900000.
						GeoPoint pt = new GeoPoint((int)(location.getLatitude() * 1e6), (int)(location.getLongitude() * 1e6));
						mapView.getController().animateTo(pt);
					}
				} 
			}
		};

		// Addresses, POIs and routes all arrive through one MySearchListener.
		mkSearch = new MKSearch();
		mkSearch.init(app.mBMapMan, new MySearchListener());
		
		btnSave = (TextView)findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Saving needs at least one route, which exists once a starting point is set.
				if(routes.size() == 0) {
					(new AlertDialog.Builder(EditTripActivity.this)).setCancelable(true)
					.setMessage(R.string.string_notenterstarting)
					.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
				}
				else {
					// The last route carries the day's final destination; while its end is still
					// 0,0 no destination has been chosen and the save is refused.
					if(routes.get(routes.size() - 1).getEndLongitude() != 0 ||
							routes.get(routes.size() - 1).getEndLatitude() != 0) {
						// Starting and destination texts are the city directly followed by the
						// name, taken from the first route's start and the last route's end.
						trip.setStarting(routes.get(0).getStartCity() + 
								routes.get(0).getStartName());
						trip.setDestination(routes.get(routes.size() - 1).getEndCity() + 
								routes.get(routes.size() - 1).getEndName());
						
						// Mileage sums the distances of all displayed plans, and empty holders add
						// nothing. The integer division truncates, so a total of 12345 becomes 12.
						int distance = 0;
						for(MyRouteOverlay myRouteOverlay : myRouteOverlays) {
							if(myRouteOverlay.getRouteOverlay() != null) {
								distance += myRouteOverlay.getRouteOverlay().mRoute.getDistance();	
							}
							else if(myRouteOverlay.getTransitOverlay() != null) {
								distance += myRouteOverlay.getTransitOverlay().mPlan.getDistance();
							}
						}
						trip.setMileage(distance / 1000);
						
						// Not cancelable, so the user waits until the handler dismisses it.
						progressDialog = ProgressDialog.show(
								EditTripActivity.this, 
								"", 
								getString(R.string.string_pleasewaitforsave), 
								true, 
								false); 							

						(new Thread() {
							// Store access runs off the main thread; the result goes back as a
							// message with what set to 1 and an empty string on success or the
							// failure text otherwise.
							public void run() {	
								Boolean isSucceed = false;

								// Trip id 0 means the trip has not been stored yet.
								if(tripId == 0) {							
									isSucceed = service.insertTrip(trip, routes);
								}
								else {
									isSucceed = service.updateTrip(trip, routes);
								}

								Message msg = new Message();
								msg.what = 1;	
								msg.obj = isSucceed ? "" : getString(R.string.string_savetripfailed);
								handlerProgressDialog.sendMessage(msg);									
							}
						}).start();	
					}
					else {
						(new AlertDialog.Builder(EditTripActivity.this)).setCancelable(true)
						.setMessage(R.string.string_notenterdestination)
						.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
					}
				}
			}
		});		
		
		btnMore = (TextView)findViewById(R.id.btnMore);
		btnMore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A fresh bubble menu view is inflated on every press, and each of its buttons
				// closes the bubble before opening its own dialog.
				bubbleView = getLayoutInflater().inflate(R.layout.edittripbubblemenu, null);				
				TextView btnSearch = (TextView)bubbleView.findViewById(R.id.btnSearch);
				btnSearch.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						bubbleDialog.cancel();

						// The search dialog offers four targets chosen by radio buttons; the
						// button listeners only reset and enable the inputs, and the OK handler
						// does the work.
						searchMapView = getLayoutInflater().inflate(R.layout.searchmap, null);
						rbtnMyLocation = (RadioButton)searchMapView.findViewById(R.id.rbtnMyLocation);
						rbtnMyLocation.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								// An empty adapter clears any destination names left from an
								// earlier choice.
								adapterDestination = new ArrayAdapter<String>(EditTripActivity.this, android.R.layout.simple_spinner_item);
								adapterDestination.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
								spinnerDestination.setAdapter(adapterDestination);
								// Notify UI List to Update
								adapterDestination.notifyDataSetChanged();
								spinnerDestination.setEnabled(false);
								
								txtCity.setText("");
								txtCity.setEnabled(false);
								
								txtKeyword.setText("");
								txtKeyword.setEnabled(false);
							}
						});
						
						rbtnStartingLocation = (RadioButton)searchMapView.findViewById(R.id.rbtnStartingLocation);
						rbtnStartingLocation.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								adapterDestination = new ArrayAdapter<String>(EditTripActivity.this, android.R.layout.simple_spinner_item);
								adapterDestination.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
								spinnerDestination.setAdapter(adapterDestination);
								// Notify UI List to Update
								adapterDestination.notifyDataSetChanged();
								spinnerDestination.setEnabled(false);
								
								txtCity.setText("");
								txtCity.setEnabled(false);
								
								txtKeyword.setText("");
								txtKeyword.setEnabled(false);
							}
						});
						
						rbtnDestinationLocation = (RadioButton)searchMapView.findViewById(R.id.rbtnDestinationLocation);
						rbtnDestinationLocation.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								// Names are added in myDestinationOverlays order, so the spinner
								// position picked later indexes straight back into that list.
								List<String> destinations = new ArrayList<String>();
								for(MyDestinationOverlay myDestinationOverlay : myDestinationOverlays) {
									destinations.add(myDestinationOverlay.getName());
								}
								
								adapterDestination = new ArrayAdapter<String>(EditTripActivity.this, android.R.layout.simple_spinner_item, destinations);
								adapterDestination.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
								spinnerDestination.setAdapter(adapterDestination);
								// Notify UI List to Update
								adapterDestination.notifyDataSetChanged();
								spinnerDestination.setEnabled(true);
								
								txtCity.setText("");
								txtCity.setEnabled(false);
								
								txtKeyword.setText("");
								txtKeyword.setEnabled(false);
							}
						});
						
						rbtnOtherLocation = (RadioButton)searchMapView.findViewById(R.id.rbtnOtherLocation);
						rbtnOtherLocation.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								// Other location is the only choice that enables the city and
								// keyword fields for a POI search.
								adapterDestination = new ArrayAdapter<String>(EditTripActivity.this, android.R.layout.simple_spinner_item);
								adapterDestination.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
								spinnerDestination.setAdapter(adapterDestination);
								// Notify UI List to Update
								adapterDestination.notifyDataSetChanged();
								spinnerDestination.setEnabled(false);
								
								txtCity.setEnabled(true);
								
								txtKeyword.setEnabled(true);
							}
						});
						
						// The radio listeners above use spinnerDestination, txtCity and
						// txtKeyword; they run only on a click, after these lookups have assigned
						// them.
						spinnerDestination = (Spinner)searchMapView.findViewById(R.id.spinnerDestination);
						adapterDestination = new ArrayAdapter<String>(EditTripActivity.this, android.R.layout.simple_spinner_item);
						adapterDestination.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						spinnerDestination.setAdapter(adapterDestination);
						spinnerDestination.setEnabled(false);
						
						txtCity = (EditText)searchMapView.findViewById(R.id.txtCity);
						
						txtKeyword = (EditText)searchMapView.findViewById(R.id.txtKeyword);		
						
						(new AlertDialog.Builder(EditTripActivity.this)).setCancelable(true)
						.setTitle(R.string.title_searchmap)
						.setView(searchMapView)
						.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {	
								// If no radio button is checked the last branch runs, and an empty
								// keyword there does nothing.
								if (rbtnMyLocation.isChecked()) {
									GeoPoint myLocation = myLocationOverlay.getMyLocation();
									if(myLocation != null) {
										mapView.getController().animateTo(myLocation);
									}
								}
								else if (rbtnStartingLocation.isChecked()) {
									// With no starting point set there is no overlay, and the map
									// stays where it is.
									GeoPoint startingLocation = myStartingOverlay != null ? myStartingOverlay.getPoint() : null;
									if(startingLocation != null) {
										mapView.getController().animateTo(startingLocation);
									}
								}
								else if (rbtnDestinationLocation.isChecked()) {
									// The position is range-checked because an empty spinner
									// reports an invalid position.
									int index = spinnerDestination.getSelectedItemPosition();
									GeoPoint point = index >= 0 && index < myDestinationOverlays.size()
											? myDestinationOverlays.get(index).getPoint() : null;
									if(point != null) {
										mapView.getController().animateTo(point);
									}
								}
								else {
									String city = txtCity.getText().toString().trim();
									String keyword = txtKeyword.getText().toString().trim();
									// The search starts only for a non-empty keyword; the city may
									// be empty. Results arrive in onGetPoiResult, which dismisses
									// the dialog.
									if(keyword != null && keyword.length() > 0) {
										progressDialog = ProgressDialog.show(
												EditTripActivity.this, 
												"", 
												getString(R.string.string_pleasewaitforsearch), 
												true, 
												false); 
										mkSearch.poiSearchInCity(city, keyword);	
									}
								}
							}
						}).show();
					}
				});
				
				TextView btnSetting = (TextView)bubbleView.findViewById(R.id.btnSetting);
				btnSetting.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						bubbleDialog.cancel();
						
						// These settings apply to routes created afterward; routes already built
						// keep their own mode and policy.
						searchRouteSettingView = getLayoutInflater().inflate(R.layout.searchroutesetting, null);
						spinnerMode = (Spinner)searchRouteSettingView.findViewById(R.id.spinnerMode);
						adapterMode = new ArrayAdapter<String>(EditTripActivity.this, android.R.layout.simple_spinner_item, modes);
						adapterMode.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						spinnerMode.setAdapter(adapterMode);
						spinnerMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							public void onItemSelected(AdapterView<?> paret, View view, int pos,
									long id) {
								// Positions follow the modes array built in onCreate: 0 is
								// driving, 1 transit, and anything else walking, which has no
								// policy.
								switch (pos) {
								case 0:
									adapterPolicy = new ArrayAdapter<String>(EditTripActivity.this, android.R.layout.simple_spinner_item, drivingPolicys);
									adapterPolicy.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
									spinnerPolicy.setAdapter(adapterPolicy);
									// Notify UI List to Update
									adapterPolicy.notifyDataSetChanged();
									// Keeps the current policy when the new list contains it, as
									// time-first appears in both lists.
									spinnerPolicy.setSelection(adapterPolicy.getPosition(selectedPolicy));
									spinnerPolicy.setEnabled(true);
									break;
								case 1:
									adapterPolicy = new ArrayAdapter<String>(EditTripActivity.this, android.R.layout.simple_spinner_item, transitPolicys);
									adapterPolicy.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
									spinnerPolicy.setAdapter(adapterPolicy);
									// Notify UI List to Update
									adapterPolicy.notifyDataSetChanged();
									spinnerPolicy.setSelection(adapterPolicy.getPosition(selectedPolicy));
									spinnerPolicy.setEnabled(true);
									break;
								default:
									adapterPolicy = new ArrayAdapter<String>(EditTripActivity.this, android.R.layout.simple_spinner_item);
									spinnerPolicy.setAdapter(adapterPolicy);
									// Notify UI List to Update
									adapterPolicy.notifyDataSetChanged();
									spinnerPolicy.setEnabled(false);
									break;
								}
							}

							public void onNothingSelected(AdapterView<?> arg0) {
								
							}
						});
						// The mode listener writes to spinnerPolicy, so it is looked up before the
						// mode selection is applied and the dialog is shown.
						spinnerPolicy = (Spinner)searchRouteSettingView.findViewById(R.id.spinnerPolicy);
						
						// Restores the last chosen mode, which in turn fills the policy list.
						spinnerMode.setSelection(adapterMode.getPosition(selectedMode));
						
						(new AlertDialog.Builder(EditTripActivity.this)).setCancelable(true)
						.setTitle(R.string.title_searchroutesetting)
						.setView(searchRouteSettingView)
						.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// For walking the policy spinner has no items, so selectedPolicy
								// becomes null; searchRoute does not read the policy for walking.
								selectedMode = (String)spinnerMode.getSelectedItem();
								selectedPolicy = (String)spinnerPolicy.getSelectedItem();
							}
						}).show();
					}
				});		
		
				TextView btnHelp = (TextView)bubbleView.findViewById(R.id.btnHelp);	
				btnHelp.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						bubbleDialog.cancel();

						helpView = getLayoutInflater().inflate(R.layout.help, null);
						TextView txtHelp = (TextView)helpView.findViewById(R.id.txtHelp);
						txtHelp.setText(getString(R.string.help_edittrip));
						DisplayMetrics dm = new DisplayMetrics();
						getWindowManager().getDefaultDisplay().getMetrics(dm);
						helpDialog = new Dialog(EditTripActivity.this, R.style.helpdialog);
						helpDialog.setCanceledOnTouchOutside(true);		
						helpDialog.setContentView(helpView);
						Window win = helpDialog.getWindow();
						WindowManager.LayoutParams params = win.getAttributes();
						// Sized to 90% of the screen width and 80% of its height: on a 1080 by
						// 1920 display that is 972 by 1536 pixels.
						params.width = (int)(dm.widthPixels * 0.9);
						params.height = (int)(dm.heightPixels * 0.8);
						win.setAttributes(params);
						helpDialog.show();
					}
				});		
				
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				bubbleDialog = new Dialog(EditTripActivity.this, R.style.bubbledialog);
				bubbleDialog.setCanceledOnTouchOutside(true);		
				bubbleDialog.setContentView(bubbleView);
				Window win = bubbleDialog.getWindow();
				WindowManager.LayoutParams params = win.getAttributes();
				// Anchored top right, 13 dp in from the right edge and just below the title bar;
				// with right gravity x counts from the right edge.
				params.x = Utils.dip2px(EditTripActivity.this, 13);
				params.y = layoutTitle.getHeight();
				win.setAttributes(params);
				win.setGravity(Gravity.TOP | Gravity.RIGHT);
				bubbleDialog.show();
			}
		});
		
		// Created on the main thread in onCreate, so handleMessage runs there even though the save
		// thread sends the message.
		handlerProgressDialog = new Handler() {
			public void handleMessage(Message msg) {
				switch(msg.what) {
				case 1:						
					progressDialog.dismiss();
					// An empty or missing text means success and closes the screen; any other text
					// is the error shown to the user.
					if(msg.obj == null || msg.obj.toString().length() <= 0) {
						EditTripActivity.this.finish();
					}
					else {
						(new AlertDialog.Builder(EditTripActivity.this)).setCancelable(true)
						.setMessage(msg.obj.toString())
						.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
					}		
					break;
				}
				super.handleMessage(msg);
			}
		};
		
		// Both overlay lists must exist before the saved routes are searched below, because the
		// callbacks insert into them.
		myDestinationOverlays = new ArrayList<MyDestinationOverlay>();
		myRouteOverlays = new ArrayList<MyRouteOverlay>();
		
		// The order of these arrays matters: the mode spinner listener picks the policy list by
		// position.
		modes = new String[]{getString(R.string.option_driving), 
				getString(R.string.option_transit), 
				getString(R.string.option_walking)};
		drivingPolicys = new String[]{getString(R.string.option_timefirst), 
				getString(R.string.option_disfirst), 
				getString(R.string.option_feefirst)};
		transitPolicys = new String[]{getString(R.string.option_timefirst), 
				getString(R.string.option_transferfirst), 
				getString(R.string.option_walkfirst), 
				getString(R.string.option_nosubway)};
		
		// New routes default to driving with the time-first policy.
		selectedMode = getString(R.string.option_driving);
		selectedPolicy = getString(R.string.option_timefirst);
		
		// Show the saved routes, searching them one after another
		if(routes.size() > 0) {
			// The starting marker and map center come from the first route's start; GeoPoint takes
			// latitude before longitude.
			myStartingOverlay = new MyStartingOverlay(
					new GeoPoint(routes.get(0).getStartLatitude(), routes.get(0).getStartLongitude()),
					routes.get(0).getStartName(),
					routes.get(0).getStartCity(),
					routes.get(0).getStartAddress());
			mapView.getController().animateTo(new GeoPoint(routes.get(0).getStartLatitude(), routes.get(0).getStartLongitude()));	
			
			// Each saved route contributes its end as a destination marker.
			for(Route route : routes) {
				MyDestinationOverlay myDestinationOverlay = new MyDestinationOverlay(
						new GeoPoint(route.getEndLatitude(), route.getEndLongitude()),
						route.getEndName(),
						route.getEndCity(),
						route.getEndAddress());	
				myDestinationOverlays.add(myDestinationOverlay);
			}
			
			// The chain begins at route 0; each result callback or skipRoute moves routeIndex on
			// until the last route, then clears the flag.
			isInitRouteOverlay = true;
			routeIndex = 0;
			searchRoute(routeIndex);
		}	
		else {
			// Without routes there is nothing to search, so only the location marker is placed.
			refreshMap();
		}
	}

	@Override
	protected void onPause() {
		TravellerApp app = (TravellerApp)this.getApplication();
		// Location updates and the compass stop while the screen is hidden, and the shared map
		// manager is stopped; onResume reverses each step.
		app.mBMapMan.getLocationManager().removeUpdates(locationListener);
		myLocationOverlay.disableMyLocation();
		myLocationOverlay.disableCompass();
		app.mBMapMan.stop();
		super.onPause();
	}

	@Override
	protected void onResume() {
		TravellerApp app = (TravellerApp)this.getApplication();
		app.mBMapMan.getLocationManager().requestLocationUpdates(locationListener);
		myLocationOverlay.enableMyLocation();
		myLocationOverlay.enableCompass();
		app.mBMapMan.start();
		super.onResume();
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Item ids 0 to 6 are the cases of onContextItemSelected. They refer to currentPoint, which
		// a tap or a finished address lookup sets. A long press on the map before any of them
		// has no point, and the menu stays empty and does not open.
		if(currentPoint == null) {
			return;
		}
		// Show location info and search nearby are always offered; the other items depend on where
		// currentPoint lies relative to the routes.
		menu.setHeaderTitle(R.string.title_pleasechoose);
		menu.add(0, 0, 0, getString(R.string.menu_showlocationinfo));
		if(routes.size() != 0) {
			// A point already on a route cannot become the starting point
			Boolean exists = false;
			for (Route route : routes) {
				// Points are compared exactly by their microdegree coordinates, so only a marker's
				// own point matches, not a nearby one.
				if (currentPoint.getLatitudeE6() == route.getStartLatitude()
						&& currentPoint.getLongitudeE6() == route.getStartLongitude()
						|| currentPoint.getLatitudeE6() == route.getEndLatitude()
						&& currentPoint.getLongitudeE6() == route.getEndLongitude()) {
					exists = true;
					break;
				}
			}
			if (!exists) {
				menu.add(0, 1, 0, getString(R.string.menu_setasstarting));
			}			
		} 
		else {
			menu.add(0, 1, 0, getString(R.string.menu_setasstarting));
		}
		
		// Delete starting appears only for the first route's start.
		if (routes.size() > 0
				&& currentPoint.getLatitudeE6() == routes.get(0).getStartLatitude() 
				&& currentPoint.getLongitudeE6() == routes.get(0).getStartLongitude()) {
			menu.add(0, 2, 0, getString(R.string.menu_deletestarting));
		}
		
		if (routes.size() > 0) {
			// A point already on a route cannot become a destination
			Boolean exists = false;
			for (Route route : routes) {
				if (currentPoint.getLatitudeE6() == route.getStartLatitude()
						&& currentPoint.getLongitudeE6() == route.getStartLongitude()
						|| currentPoint.getLatitudeE6() == route.getEndLatitude()
						&& currentPoint.getLongitudeE6() == route.getEndLongitude()) {
					exists = true;
					break;
				}
			}
			if (!exists) {
				menu.add(0, 3, 0, getString(R.string.menu_setasdestination));
			}			
		} 
		
		if (routes.size() > 0) {
			// Only destinations can be deleted or have their route changed
			Boolean exists = false;
			for (Route route : routes) {
				if (currentPoint.getLatitudeE6() == route.getEndLatitude()
						&& currentPoint.getLongitudeE6() == route.getEndLongitude()) {
					exists = true;
					break;
				}
			}
			if (exists) {
				menu.add(0, 4, 0, getString(R.string.menu_deletedestination));
				menu.add(0, 5, 0, getString(R.string.menu_changeroute));
			}
		} 
			
		menu.add(0, 6, 0, getString(R.string.menu_searchnear));					
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Every case reads currentPoint and its name fields as left by the tap or address lookup
		// that opened the menu.
		switch (item.getItemId()) {
		case 0:
			showLocationInfoView = getLayoutInflater().inflate(R.layout.showlocationinfo, null);
			EditText txtInfo = (EditText)showLocationInfoView.findViewById(R.id.txtInfo);
			// A null key listener makes the field read-only.
			txtInfo.setKeyListener(null);
			// The address goes on a second line only when it is non-empty.
			txtInfo.setText(currentPointName + 
					(currentPointAddress == null || currentPointAddress.length() <= 0 ? 
							"" : 
							"\n" + currentPointAddress));
			(new AlertDialog.Builder(this)).setCancelable(true).setTitle(R.string.title_showlocationinfo).setView(showLocationInfoView)
			.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			}).show();

			return true;
		case 1:
			// The tapped point becomes the starting marker at once, whichever branch follows.
			myStartingOverlay = new MyStartingOverlay(currentPoint, currentPointName, currentPointCity, currentPointAddress);
			myPoiOverlay = null;
			
			if(routes.size() > 0) {
				// A single route without destination: replace its starting point
				if(routes.size() == 1 && routes.get(0).getEndLatitude() == 0
						&& routes.get(0).getEndLongitude() == 0) { 		
					routes.remove(0);
					// The replacement keeps an end of 0,0, so no route search is needed, only a
					// redraw.
					routes.add(new Route(0, tripId, actionId,  
							currentPoint.getLongitudeE6(), currentPoint.getLatitudeE6(), 
							currentPointName, currentPointCity, currentPointAddress, 
							0, 0, "", "", "", 
							selectedMode, selectedPolicy, 0));

					routeIndex = 0;
					refreshMap();
				}
				else {
					// The old starting point becomes a destination of a new first route
					myDestinationOverlays.add(new MyDestinationOverlay(
							new GeoPoint(routes.get(0).getStartLatitude(), routes.get(0).getStartLongitude()),
							routes.get(0).getStartName(),
							routes.get(0).getStartCity(),
							routes.get(0).getStartAddress()));
					
					// Inserted at index 0 so it runs from the new start to the old start, and
					// every later route moves up one index. The routes.get(0) calls in these
					// arguments still read the old first route, because arguments are evaluated
					// before add runs.
					routes.add(0, new Route(0, tripId, actionId,  
							currentPoint.getLongitudeE6(), currentPoint.getLatitudeE6(), currentPointName, currentPointCity, currentPointAddress,
							routes.get(0).getStartLongitude(), routes.get(0).getStartLatitude(), 
							routes.get(0).getStartName(), routes.get(0).getStartCity(), routes.get(0).getStartAddress(),
							selectedMode, selectedPolicy, 0));
					routeIndex = 0;
					// The callback inserts the new line at index 0 of myRouteOverlays, shifting
					// the existing lines along with their routes.
					searchRoute(routeIndex);		
				}
			}	
			else {
				// First route of the day: only a start, with end 0,0 until a destination is set.
				routes.add(new Route(0, tripId, actionId, 
						currentPoint.getLongitudeE6(), currentPoint.getLatitudeE6(), currentPointName,  currentPointCity, currentPointAddress,
						0, 0, "", "", "",
						selectedMode, selectedPolicy, 0));
				routeIndex = 0;
				refreshMap();
			}

			return true;
		case 2:
			// One route with a destination is kept and its destination becomes the new start; one
			// route without a destination is dropped, leaving no starting point.
			if(routes.size() == 1) {
				if(routes.get(0).getEndLongitude() != 0 || routes.get(0).getEndLatitude() != 0) {
					// The route line no longer applies once the start moves.
					if(myRouteOverlays.size() > 0) {
						myRouteOverlays.remove(0);
					}
					// The destination marker is removed because the same point becomes the
					// starting marker.
					for(int i = 0; i < myDestinationOverlays.size(); i++) {
						MyDestinationOverlay myDestinationOverlay = myDestinationOverlays.get(i);
						if(myDestinationOverlay.getPoint().getLongitudeE6() == routes.get(0).getEndLongitude() &&
								myDestinationOverlay.getPoint().getLatitudeE6() == routes.get(0).getEndLatitude()) {
							myDestinationOverlays.remove(i);
							break;
						}
					}					
					// The destination becomes the new starting point
					routes.get(0).setStartLongitude(routes.get(0).getEndLongitude());
					routes.get(0).setStartLatitude(routes.get(0).getEndLatitude());
					routes.get(0).setStartName(routes.get(0).getEndName());
					routes.get(0).setStartCity(routes.get(0).getEndCity());
					routes.get(0).setStartAddress(routes.get(0).getEndAddress());
					// An end of 0,0 marks the route as having no destination again.
					routes.get(0).setEndLongitude(0);
					routes.get(0).setEndLatitude(0);
					routes.get(0).setEndName("");	
					routes.get(0).setEndCity("");	
					routes.get(0).setEndAddress("");
					
					myStartingOverlay = new MyStartingOverlay(
							new GeoPoint(routes.get(0).getStartLatitude(), routes.get(0).getStartLongitude()),
							routes.get(0).getStartName(),
							routes.get(0).getStartCity(),
							routes.get(0).getStartAddress());
				}
				else {
					routes.remove(0);
					myStartingOverlay = null;
				}
			}
			else {
				// With several routes the first route is dropped, and the second route's start,
				// which is the first route's end, becomes the starting point; its destination
				// marker goes for that reason.
				if(myRouteOverlays.size() > 0) {
					myRouteOverlays.remove(0);
				}
				for(int i = 0; i < myDestinationOverlays.size(); i++) {
					MyDestinationOverlay myDestinationOverlay = myDestinationOverlays.get(i);
					if(myDestinationOverlay.getPoint().getLongitudeE6() == routes.get(0).getEndLongitude() &&
							myDestinationOverlay.getPoint().getLatitudeE6() == routes.get(0).getEndLatitude()) {
						myDestinationOverlays.remove(i);
						break;
					}
				}				
				routes.remove(0);
				myStartingOverlay = new MyStartingOverlay(
						new GeoPoint(routes.get(0).getStartLatitude(), routes.get(0).getStartLongitude()),
						routes.get(0).getStartName(),
						routes.get(0).getStartCity(),
						routes.get(0).getStartAddress());
			}
			
			// A redraw is enough here; the remaining routes are unchanged, so no search is needed.
			myPoiOverlay = null;
			refreshMap();

			return true;
		case 3:
			// The marker is drawn now, so the destination shows while the route search runs.
			myDestinationOverlays.add(new MyDestinationOverlay(currentPoint, currentPointName, currentPointCity, currentPointAddress));
			myPoiOverlay = null;
			refreshMap();
			
			// If the last route has no destination yet it is completed; otherwise a new route is
			// appended from the last end to the new point. Either way the new point ends the last
			// route.
			if(routes.get(routes.size() - 1).getEndLatitude() == 0 && 
					routes.get(routes.size() - 1).getEndLongitude() == 0) {
				routes.get(routes.size() - 1).setEndLatitude(currentPoint.getLatitudeE6());
				routes.get(routes.size() - 1).setEndLongitude(currentPoint.getLongitudeE6());
				routes.get(routes.size() - 1).setEndName(currentPointName);
				routes.get(routes.size() - 1).setEndCity(currentPointCity);
				routes.get(routes.size() - 1).setEndAddress(currentPointAddress);
				routes.get(routes.size() - 1).setMode(selectedMode);
				routes.get(routes.size() - 1).setPolicy(selectedPolicy);
				
				routeIndex = routes.size() - 1;			
			}
			else {
				routes.add(new Route(0, tripId, actionId, 
						routes.get(routes.size() - 1).getEndLongitude(), routes.get(routes.size() - 1).getEndLatitude(), 
						routes.get(routes.size() - 1).getEndName(), routes.get(routes.size() - 1).getEndCity(), routes.get(routes.size() - 1).getEndAddress(),
						currentPoint.getLongitudeE6(), currentPoint.getLatitudeE6(), currentPointName, currentPointCity, currentPointAddress,
						selectedMode, selectedPolicy, 0));
				routeIndex = routes.size() - 1;			
			}
			
			// The callback inserts this route's line at the last index of myRouteOverlays.
			searchRoute(routes.size() - 1);			
			
			return true;
		case 4:
			// The destination marker at currentPoint is removed first; i is reused below for route
			// indexes.
			int i;
			for(i = 0; i < myDestinationOverlays.size(); i++) {
				MyDestinationOverlay myDestinationOverlay = myDestinationOverlays.get(i);
				if(myDestinationOverlay.getPoint().getLongitudeE6() == currentPoint.getLongitudeE6() &&
						myDestinationOverlay.getPoint().getLatitudeE6() == currentPoint.getLatitudeE6()) {
					myDestinationOverlays.remove(i);
					break;
				}
			}
			
			myPoiOverlay = null;
			
			if(routes.size() != 1) {
				// Route i ends at the point, route j starts there
				for(i = 0; i < routes.size(); i++) {
					if(routes.get(i).getEndLongitude() == currentPoint.getLongitudeE6() &&
							routes.get(i).getEndLatitude() == currentPoint.getLatitudeE6()) {		
						break;
					}
				}
				
				int j;
				// j is sought only after i, since the route leaving a point follows the route that
				// reaches it.
				for(j = i + 1; j < routes.size(); j++) {
					if(routes.get(j).getStartLongitude() == currentPoint.getLongitudeE6() &&
							routes.get(j).getStartLatitude() == currentPoint.getLatitudeE6()) {
						break;
					}
				}
					
				// The later entry is removed first, so removing i afterward still hits the right
				// element; the bounds checks guard both removals.
				if(j < routes.size() && j < myRouteOverlays.size()) {
					myRouteOverlays.remove(j);
				}				
				if(i < routes.size() && i < myRouteOverlays.size()) {
					myRouteOverlays.remove(i);
				}				
				
				// Join both routes into one
				if(j < routes.size()) {
					// Example: with routes A to B and B to C, deleting B gives i 0 and j 1; route
					// 0 becomes A to C, takes the second route's mode and policy, and is searched
					// again.
					routes.get(i).setEndLongitude(routes.get(j).getEndLongitude());
					routes.get(i).setEndLatitude(routes.get(j).getEndLatitude());	
					routes.get(i).setEndName(routes.get(j).getEndName());	
					routes.get(i).setEndCity(routes.get(j).getEndCity());	
					routes.get(i).setEndAddress(routes.get(j).getEndAddress());
					routes.get(i).setMode(routes.get(j).getMode());
					routes.get(i).setPolicy(routes.get(j).getPolicy());
					
					routeIndex = i;
					routes.remove(j);						
					searchRoute(i);
				}		
				else {
					// No route starts at the point, so it was the last destination and its route
					// is dropped; the previous route's end stays as it is.
					routes.remove(i);	
					refreshMap();
				}
			}
			else {
				// A single route keeps its start and loses its destination by resetting the end to
				// 0,0.
				if(myRouteOverlays.size() > 0) {
					myRouteOverlays.remove(0);
				}
				
				routes.get(0).setEndLongitude(0);
				routes.get(0).setEndLatitude(0);
				routes.get(0).setEndName("");	
				routes.get(0).setEndCity("");	
				routes.get(0).setEndAddress("");
				
				refreshMap();
			}			
			
			return true;
		case 5:
			// Finds the route ending at currentPoint; the menu offers this item only when such a
			// route exists.
			for(i = 0; i < routes.size(); i++) {
				if(routes.get(i).getEndLongitude() == currentPoint.getLongitudeE6() &&
						routes.get(i).getEndLatitude() == currentPoint.getLatitudeE6()) {		
					break;
				}
			}
			if(i < routes.size()) {
				if(i < myRouteOverlays.size()) {
					myRouteOverlays.remove(i);
				}

				// The callback inserts the new line at routeIndex, which is why the old entry at i
				// is removed first.
				routeIndex = i;
				// Show the next plan of this route
				routes.get(routeIndex).setPlanIndex(routes.get(routeIndex).getPlanIndex() + 1);				
				// The callback wraps the index: with 3 plans, an index of 2 becomes 3 here and is
				// reset to 0 when the result arrives.
				searchRoute(routeIndex);
			}

			return true;
		case 6:
			// Searches around currentPoint within a radius of 1000 in the map library's units;
			// results arrive in onGetPoiResult.
			searchNearView = getLayoutInflater().inflate(R.layout.searchnear, null);
			(new AlertDialog.Builder(this)).setCancelable(true).setTitle(R.string.title_searchnear).setView(searchNearView)
			.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					EditText txtKeyword = (EditText)searchNearView.findViewById(R.id.txtKeyword);
					
					String keyword = txtKeyword.getText().toString().trim();
					if(keyword != null && keyword.length() > 0) {
						progressDialog = ProgressDialog.show(
								EditTripActivity.this, 
								"", 
								getString(R.string.string_pleasewaitforsearch), 
								true, 
								false);							

						mkSearch.poiSearchNearBy(keyword, currentPoint, 1000);
					}
				}
			}).show();

			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Rebuilds the overlay list from scratch in a fixed order: route lines, search results, the
	 * location marker, the starting marker and the destination markers last. A change to any
	 * overlay field shows only after a call here.
	 */
	private void refreshMap() {		
		mapView.getOverlays().clear();
		
		// Empty holders from skipRoute add nothing.
		for (MyRouteOverlay myRouteOverlay : myRouteOverlays) {
			if(myRouteOverlay.getRouteOverlay() != null) {
				mapView.getOverlays().add(myRouteOverlay.getRouteOverlay());
			}
			else if(myRouteOverlay.getTransitOverlay() != null) {
				mapView.getOverlays().add(myRouteOverlay.getTransitOverlay());
			}
		}
			
		if (myPoiOverlay != null) {
			mapView.getOverlays().add(myPoiOverlay);
		}
		if (myLocationOverlay != null) {
			mapView.getOverlays().add(myLocationOverlay);
		}
		
		if(myStartingOverlay != null) {
			mapView.getOverlays().add(myStartingOverlay);
		}
		for(MyDestinationOverlay myDestinationOverlay : myDestinationOverlays) {
			mapView.getOverlays().add(myDestinationOverlay);
		}
		
		mapView.invalidate();
	}
	
	/**
	 * Callers set routeIndex to pos first, because the result callbacks and skipRoute use
	 * routeIndex, not pos.
	 */
	private void searchRoute(int pos) {
		MKPlanNode startNode = new MKPlanNode();
		startNode.pt = new GeoPoint(routes.get(pos).getStartLatitude(), 
				routes.get(pos).getStartLongitude());
		
		MKPlanNode endNode = new MKPlanNode();
		endNode.pt = new GeoPoint(routes.get(pos).getEndLatitude(), 
				routes.get(pos).getEndLongitude());
		
		// Mode and policy are compared with the localized option strings, so they must hold
		// exactly the texts the settings offer. Driving maps time-first to 0, distance-first to 1
		// and any other policy to 2.
		if(routes.get(pos).getMode().compareTo(getString(R.string.option_driving)) == 0) {  
			if(routes.get(pos).getPolicy().compareTo(getString(R.string.option_timefirst)) == 0) {
				mkSearch.setDrivingPolicy(0);
			}
			else if(routes.get(pos).getPolicy().compareTo(getString(R.string.option_disfirst)) == 0) {
				mkSearch.setDrivingPolicy(1);
			}
			else {
				mkSearch.setDrivingPolicy(2);
			}
			
			progressDialog = ProgressDialog.show(
					EditTripActivity.this, 
					"", 
					getString(R.string.string_pleasewaitforsearch), 
					true, 
					false);
			// The dialog is dismissed in onGetDrivingRouteResult.
			mkSearch.drivingSearch(null, startNode, null, endNode);  
		}
		else if(routes.get(pos).getMode().compareTo(getString(R.string.option_transit)) == 0) {  
			// Transit maps time-first to 3, transfer-first to 4, walk-first to 5 and any other
			// policy to 6.
			if(routes.get(pos).getPolicy().compareTo(getString(R.string.option_timefirst)) == 0) {
				mkSearch.setTransitPolicy(3);
			}
			else if(routes.get(pos).getPolicy().compareTo(getString(R.string.option_transferfirst)) == 0) {
				mkSearch.setTransitPolicy(4);
			}
			else if(routes.get(pos).getPolicy().compareTo(getString(R.string.option_walkfirst)) == 0) {
				mkSearch.setTransitPolicy(5);
			}
			else {
				mkSearch.setTransitPolicy(6);
			}
			
			// Transit search needs a city
			if(routes.get(pos).getEndCity() != null && routes.get(pos).getEndCity().length() > 0) {
				progressDialog = ProgressDialog.show(
						EditTripActivity.this, 
						"", 
						getString(R.string.string_pleasewaitforsearch), 
						true, 
						false); 
				// The route's end city names the city searched in.
				mkSearch.transitSearch(routes.get(pos).getEndCity(), startNode, endNode); 
			}
			else {
				(new AlertDialog.Builder(EditTripActivity.this)).setCancelable(true)
				.setMessage(R.string.string_currentcityisnull)
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();	
				// The alert does not block, so skipRoute runs at once, keeping the overlay list
				// aligned and moving an initial chain on.
				skipRoute();
			}
		}
		// When the mode matches none of the three options, no search starts and the route is
		// skipped.
		else if(routes.get(pos).getMode().compareTo(getString(R.string.option_walking)) == 0) {
			progressDialog = ProgressDialog.show(
					EditTripActivity.this, 
					"", 
					getString(R.string.string_pleasewaitforsearch), 
					true, 
					false);
			mkSearch.walkingSearch(null, startNode, null, endNode);
		}
		else {
			skipRoute();
		}
	}
	
	/**
	 * A route whose search failed or was not started gets an empty holder at routeIndex, so
	 * myRouteOverlays stays aligned with routes. The map is redrawn, and during the initial
	 * chain the next route is searched.
	 */
	private void skipRoute() {
		// Inserted, not appended, so later entries shift with their routes, just as the result
		// callbacks insert.
		myRouteOverlays.add(routeIndex, new MyRouteOverlay(null, null));
		refreshMap();
		if(isInitRouteOverlay) {
			if(routeIndex + 1 < routes.size()) {
				routeIndex = routeIndex + 1;
				searchRoute(routeIndex);
			}
			else {
				isInitRouteOverlay = false;
			}
		}
	}
	
	/**
	 * Draws a destination marker at one point and turns a tap on it into the current point for the
	 * context menu.
	 */
	private class MyDestinationOverlay extends Overlay {
		private GeoPoint geoPoint = null;
		private String name = null;
		private String city = null;
		private String address = null;
		private Bitmap marker = null;

		public MyDestinationOverlay(GeoPoint point, String name, String city, String address) {
			this.geoPoint = point;
			this.name = name;
			this.city = city;
			this.address = address;
			// The bitmap is decoded once per marker instance; refreshMap only re-adds existing
			// instances.
			this.marker = BitmapFactory.decodeResource(getResources(), R.drawable.icon_nav_destination);
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			// Drawn only in the non-shadow pass, bottom center on the point: a 40 by 60 marker at
			// pixel 200,300 has its top left at 180,240.
			if (!shadow) {
				Projection projection = mapView.getProjection();
				if (this.geoPoint != null && this.marker != null) {
					Point point = projection.toPixels(this.geoPoint, null);
					canvas.drawBitmap(marker, point.x - marker.getWidth() / 2,point.y - this.marker.getHeight(), null);
				}
			}
			super.draw(canvas, mapView, shadow);
		}

		@Override
		public boolean onTap(GeoPoint point, MapView mapView) {
			Projection projection = mapView.getProjection();
			Point tapPoint = new Point();
			projection.toPixels(point, tapPoint);

			// The marker is drawn centered above the point
			int pinWidth = this.marker.getWidth();
			int pinHeight = this.marker.getHeight();
			// Hit rule: the horizontal distance must be under half the marker width, and the point
			// may lie less than one marker height below the tap. A 40x60 marker accepts a dx under
			// 20 and a dy from 0 to under 60.
			int toleranceX = pinWidth / 2;
			int toleranceY = pinHeight;
			boolean touched = false;
			Point myPoint = null;
			if (this.geoPoint != null) {
				myPoint = new Point();
				projection.toPixels(this.geoPoint, myPoint);

				int absDeltaX = Math.abs(myPoint.x - tapPoint.x);
				if (absDeltaX < toleranceX) {
					int deltaY = myPoint.y - tapPoint.y;
					if (deltaY >= 0 && deltaY < toleranceY) {
						touched = true;
					}
				}
			}

			// All fields are copied before the menu opens, because the menu actions read only
			// these shared fields.
			if (touched) {
				currentPoint = this.geoPoint;
				currentPointName = this.name;
				currentPointCity = this.city;
				currentPointAddress = this.address;
				openContextMenu(EditTripActivity.this.mapView);
				return true;
			}

			// Returning false leaves the tap to other overlays.
			return false;
		}
		
		public GeoPoint getPoint() {
			return this.geoPoint;
		}
		
		public String getName() {
			return this.name;
		}
	}
	
	/**
	 * Turns a tap on the location marker into a reverse address lookup for the current position.
	 */
	private class MyLocationOverlay2 extends MyLocationOverlay {

		public MyLocationOverlay2(Context context, MapView mapView) {
			super(context, mapView);
		}

		@Override
		protected boolean dispatchTap() {
			// Name, city and address are cleared so that onGetAddrResult fills all three from the
			// lookup.
			currentPoint = this.getMyLocation();
			currentPointName = null;
			currentPointCity = null;
			currentPointAddress = null;
			progressDialog = ProgressDialog.show(
					EditTripActivity.this, 
					"", 
					getString(R.string.string_pleasewaitforsearch), 
					true, 
					false); 		
			// The context menu opens once the address is known
			mkSearch.reverseGeocode(currentPoint);
			return super.dispatchTap();
		}

	}

	/**
	 * Shows keyword search results; tapping one makes it the current point.
	 */
	private class MyPoiOverlay extends PoiOverlay {

		public MyPoiOverlay(Activity activity, MapView mapView) {
			super(activity, mapView);
		}

		@Override
		protected boolean onTap(int index) {
			MKPoiInfo info = getPoi(index);
			// City is not taken from the result; the reverse lookup fills it, while the result's
			// name and address are kept.
			currentPoint = info.pt;
			currentPointName = info.name;
			currentPointCity = null;
			// Phone and post code are appended, each after a comma and its label, only when
			// non-empty; an address with a phone but no post code gets only the phone part.
			currentPointAddress = info.address
					+ (info.phoneNum == null || info.phoneNum.length() <= 0 ? 
							"" : "," + getString(R.string.label_tel) + info.phoneNum)
					+ (info.postCode == null || info.postCode.length() <= 0 ? 
							"" : "," + getString(R.string.label_postcode) + info.postCode);
			
			progressDialog = ProgressDialog.show(
					EditTripActivity.this, 
					"", 
					getString(R.string.string_pleasewaitforsearch), 
					true, 
					false); 
									
			// Look up the city of the point
			mkSearch.reverseGeocode(currentPoint);
			
			return true;
		}
	}
	
	/**
	 * Holder for one route's line: a driving or walking plan fills routeOverlay, a transit plan
	 * fills transitOverlay, and skipRoute leaves both null.
	 */
	private class MyRouteOverlay {
		private RouteOverlay routeOverlay = null;
		private TransitOverlay transitOverlay = null;
		
		public MyRouteOverlay(RouteOverlay routeOverlay, TransitOverlay transitOverlay) {
			this.routeOverlay = routeOverlay;
			this.transitOverlay = transitOverlay;
		}
		
		public RouteOverlay getRouteOverlay() {
			return this.routeOverlay;
		}
		
		public TransitOverlay getTransitOverlay() {
			return this.transitOverlay;
		}
	}
	
	/**
	 * Receives every result of mkSearch; each handler but the empty bus detail one dismisses the
	 * progress dialog opened by its request.
	 */
	private class MySearchListener implements MKSearchListener {

		@Override
		public void onGetAddrResult(MKAddrInfo result, int iError) {
			progressDialog.dismiss();
			if (result != null) {
				// Fill in only what the tapped point did not provide
				if(currentPointName == null || currentPointName.length() == 0) {
					currentPointName = result.strAddr;
				}
				if(currentPointCity == null || currentPointCity.length() == 0) {
					currentPointCity = result.addressComponents.city;
				}
				if(currentPointAddress == null || currentPointAddress.length() == 0) {
					currentPointAddress = result.strAddr;
				}
				
				// The menu opens only after a successful lookup, so it sees the completed fields.
				openContextMenu(mapView);
			} 
			else {
				// On failure the fields are cleared but currentPoint stays set, and no menu opens.
				currentPointName = null;
				currentPointCity = null;
				currentPointAddress = null;
				(new AlertDialog.Builder(EditTripActivity.this)).setCancelable(true)
				.setMessage(R.string.string_loadaddressfailed)
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();	
			}

		}

		@Override
		public void onGetBusDetailResult(MKBusLineResult result, int iError) {
		}

		@Override
		public void onGetDrivingRouteResult(MKDrivingRouteResult result,
				int iError) {
			// An error result leaves an empty holder for the route, and the initial chain goes on.
			if (iError != 0 || result == null) {
				progressDialog.dismiss();
				(new AlertDialog.Builder(EditTripActivity.this)).setCancelable(true)
				.setMessage(R.string.string_nothingfound)
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
				skipRoute();
				
				return;
			}

			RouteOverlay routeOverlay = null;

			// Wrap around to the first plan
			if(routes.get(routeIndex).getPlanIndex() >= result.getNumPlan()) {
				routes.get(routeIndex).setPlanIndex(0);
			}
			
			routeOverlay = new RouteOverlay(EditTripActivity.this, mapView);
			
			// Only the first route of the chosen plan is drawn.
			routeOverlay.setData(result.getPlan(routes.get(routeIndex).getPlanIndex()).getRoute(0));
			// Inserted at routeIndex so the line shares its index with the route it belongs to.
			myRouteOverlays.add(routeIndex, new MyRouteOverlay(routeOverlay, null));
			
			refreshMap();
			progressDialog.dismiss();
			// During the initial chain each result starts the next route's search until the last
			// one, then the flag is cleared; outside the chain nothing follows.
			if(isInitRouteOverlay) {
				if(routeIndex + 1 < routes.size()) {
					routeIndex = routeIndex + 1;
					searchRoute(routeIndex);
				}
				else {
					isInitRouteOverlay = false;
				}
			}
		}

		@Override
		public void onGetPoiResult(MKPoiResult result, int type, int iError) {
			// A failed POI search leaves the map and all route state unchanged.
			if (iError != 0 || result == null) {
				progressDialog.dismiss();
				(new AlertDialog.Builder(EditTripActivity.this)).setCancelable(true)
				.setMessage(R.string.string_nothingfound)
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
				
				return;
			}

			// With zero results the previous POI overlay stays, and only the dialog is closed.
			if (result.getCurrentNumPois() > 0) {

				myPoiOverlay = new MyPoiOverlay(EditTripActivity.this, mapView);

				myPoiOverlay.setData(result.getAllPoi());

				refreshMap();

				// The map moves to the first result.
				mapView.getController().animateTo(result.getPoi(0).pt);
			}
			
			progressDialog.dismiss();
		}

		@Override
		public void onGetTransitRouteResult(MKTransitRouteResult result,
				int iError) {
			if (iError != 0 || result == null) {
				progressDialog.dismiss();
				(new AlertDialog.Builder(EditTripActivity.this)).setCancelable(true)
				.setMessage(R.string.string_nothingfound)
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
				skipRoute();
				
				return;
			}

			TransitOverlay transitOverlay = null;
		
			// Wrap around to the first plan
			if(routes.get(routeIndex).getPlanIndex() >= result.getNumPlan()) {
				routes.get(routeIndex).setPlanIndex(0);
			}
			
			transitOverlay = new TransitOverlay(EditTripActivity.this, mapView);
			
			// A transit plan is drawn whole, unlike driving and walking, which draw the plan's
			// first route.
			transitOverlay.setData(result.getPlan(routes.get(routeIndex).getPlanIndex()));	
			// Transit lines go in the second slot of the holder, which refreshMap and the mileage
			// sum check after the first.
			myRouteOverlays.add(routeIndex, new MyRouteOverlay(null, transitOverlay));
			
			refreshMap();
			progressDialog.dismiss();
			if(isInitRouteOverlay) {
				if(routeIndex + 1 < routes.size()) {
					routeIndex = routeIndex + 1;
					searchRoute(routeIndex);
				}
				else {
					isInitRouteOverlay = false;
				}
			}
		}

		@Override
		public void onGetWalkingRouteResult(MKWalkingRouteResult result,
				int iError) {
			if (iError != 0 || result == null) {
				progressDialog.dismiss();
				(new AlertDialog.Builder(EditTripActivity.this)).setCancelable(true)
				.setMessage(R.string.string_nothingfound)
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
				skipRoute();
				
				return;
			}

			RouteOverlay routeOverlay = null;
		
			// Wrap around to the first plan
			if(routes.get(routeIndex).getPlanIndex() >= result.getNumPlan()) {
				routes.get(routeIndex).setPlanIndex(0);
			}
			
			routeOverlay = new RouteOverlay(EditTripActivity.this, mapView);
			
			routeOverlay.setData(result.getPlan(routes.get(routeIndex).getPlanIndex()).getRoute(0));
			// Same insertion rule as driving, so walking lines stay aligned with their routes.
			myRouteOverlays.add(routeIndex, new MyRouteOverlay(routeOverlay, null));
			
			refreshMap();
			progressDialog.dismiss();
			if(isInitRouteOverlay) {
				if(routeIndex + 1 < routes.size()) {
					routeIndex = routeIndex + 1;
					searchRoute(routeIndex);
				}
				else {
					isInitRouteOverlay = false;
				}
			}
		}
	}
	
	/**
	 * Same drawing and tap handling as the destination marker, with the starting icon; only one
	 * instance is kept, in myStartingOverlay.
	 */
	private class MyStartingOverlay extends Overlay {
		private GeoPoint geoPoint = null;
		private String name = null;
		private String city = null;
		private String address = null;
		private Bitmap marker = null;

		public MyStartingOverlay(GeoPoint point, String name, String city, String address) {
			this.geoPoint = point;
			this.name = name;			
			this.city = city;
			this.address = address;
			this.marker = BitmapFactory.decodeResource(getResources(), R.drawable.icon_nav_starting);
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			if (!shadow) {
				Projection projection = mapView.getProjection();
				if (this.geoPoint != null && this.marker != null) {
					Point point = projection.toPixels(this.geoPoint, null);
					canvas.drawBitmap(marker, point.x - marker.getWidth() / 2,point.y - this.marker.getHeight(), null);
				}
			}
			super.draw(canvas, mapView, shadow);
		}

		@Override
		public boolean onTap(GeoPoint point, MapView mapView) {
			Projection projection = mapView.getProjection();
			Point tapPoint = new Point();
			projection.toPixels(point, tapPoint);

			// The marker is drawn centered above the point
			int pinWidth = this.marker.getWidth();
			int pinHeight = this.marker.getHeight();
			// Same hit rule as the destination marker: less than half the width to either side,
			// and the tap at most one marker height above the point.
			int toleranceX = pinWidth / 2;
			int toleranceY = pinHeight;
			boolean touched = false;
			Point myPoint = null;
			if (this.geoPoint != null) {
				myPoint = new Point();
				projection.toPixels(this.geoPoint, myPoint);

				int absDeltaX = Math.abs(myPoint.x - tapPoint.x);
				if (absDeltaX < toleranceX) {
					int deltaY = myPoint.y - tapPoint.y;
					if (deltaY >= 0 && deltaY < toleranceY) {
						touched = true;
					}
				}
			}

			if (touched) {	
				currentPoint = this.geoPoint;
				currentPointName = this.name;
				currentPointCity = this.city;
				currentPointAddress = this.address;
				openContextMenu(EditTripActivity.this.mapView);
				return true;
			}
			return false;
		}
		
		public GeoPoint getPoint() {
			return this.geoPoint;
		}
	}
}

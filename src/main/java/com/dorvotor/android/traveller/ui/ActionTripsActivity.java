/*
 * Shows the trips of one action as a list with a mileage total, and lets the user open, add,
 * reorder or delete trips. Each data operation runs on a background thread behind a progress
 * dialog. When it finishes, it reports to the UI thread through handlerProgressDialog with a
 * message code (1 load, 2 move up, 3 move down, 4 delete) and an ErrorText string that is empty on
 * success. onResume reloads the list each time the screen becomes visible, and codes 2 to 4 can
 * trigger another reload after a change. The bubble menu in the title bar leads to the route view
 * and to a help dialog.
 */
package com.dorvotor.android.traveller.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dorvotor.android.traveller.R;
import com.dorvotor.android.traveller.models.Action;
import com.dorvotor.android.traveller.models.Route;
import com.dorvotor.android.traveller.models.Trip;
import com.dorvotor.android.traveller.services.ActionService;
import com.dorvotor.android.traveller.services.TripService;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ActionTripsActivity extends Activity 
{
	/**
	 * Read from the launching intent in onCreate and passed on to each screen this one opens.
	 */
	private int actionId = 0;
	
	private ActionService actionService = null;
	
	/**
	 * Loaded once in onCreate; the loader thread reads its departure date to put calendar dates on
	 * trip names.
	 */
	private Action action = null;

	private TripService tripService = null;
	
	private RelativeLayout layoutTitle = null;
	private TextView btnAdd = null;
	private TextView btnMore = null;

	private Dialog bubbleDialog = null;
	private View bubbleView = null;
	
	private Dialog helpDialog = null;
	private View helpView = null;
	
	private ListView listTrip = null;
	
	/**
	 * Replaced by each operation before its thread starts; the handler dismisses whichever dialog
	 * is current at that moment.
	 */
	private ProgressDialog progressDialog = null;
	private Handler handlerProgressDialog = null;
	
	/**
	 * Shared with the loader thread, which reuses this one instance and dateFormat for every trip
	 * it names.
	 */
	private Calendar calendar = Calendar.getInstance(Locale.CHINA);
	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	
	/**
	 * Rows built by the loader thread, one per trip; the context menu reads its size to decide
	 * whether Move down is offered.
	 */
	private List<Map<String,Object>> maps = null;
	private SimpleAdapter simpleAdapter = null;
	/**
	 * Recreated on every load; the click and menu handlers look rows up through it, so they see
	 * the latest list.
	 */
	private TotalAdapter totalAdapter = null;
     
     public void onFailedToReceiveAd(Object ad) 
     {

     }

     public void onPlayFinish() 
     {

     }

     public void onReceiveAd(Object ad) 
     {

     }
     
    @Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        setContentView(R.layout.actiontrips);

        layoutTitle = (RelativeLayout)findViewById(R.id.relativeLayout1);
        
        Intent intent = this.getIntent(); 
		// Precondition: the intent must carry extras; getInt yields 0 if the ActionId key itself
		// is missing.
		actionId = intent.getExtras().getInt("ActionId");
		
		actionService = new ActionService(this);
		action = actionService.getAction(actionId);
		
		tripService = new TripService(this);
		
		btnAdd = (TextView)findViewById(R.id.btnAdd);
		// Add opens the trip editor for this action; the new trip appears afterwards because
		// onResume reloads the list on return.
		btnAdd.setOnClickListener(new View.OnClickListener() 
		{         
			@Override
			public void onClick(View arg0) 
			{      
				Bundle bundle = new Bundle();
				bundle.putInt("ActionId", actionId);
				Intent intent = new Intent(ActionTripsActivity.this, EditTripActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		
		btnMore = (TextView)findViewById(R.id.btnMore);
		btnMore.setOnClickListener(new View.OnClickListener() 
		{         
			@Override
			public void onClick(View arg0) 
			{      
		        // The bubble menu is inflated anew on every click, and its two buttons cancel the
		        // bubbleDialog created further down in this same click.
		        bubbleView = getLayoutInflater().inflate(R.layout.actiontripsbubblemenu, null);
		        
				TextView btnPreview = (TextView)bubbleView.findViewById(R.id.btnPreview);
				btnPreview.setOnClickListener(new View.OnClickListener() 
				{         
					@Override
					public void onClick(View arg0) 
					{      
			        	bubbleDialog.cancel();
			        	
			        	Intent intent = new Intent(ActionTripsActivity.this, ActionRoutesActivity.class);
			        	intent.putExtra("ActionId",actionId);
			        	startActivity(intent);
					}
				});
				
				TextView btnHelp = (TextView)bubbleView.findViewById(R.id.btnHelp);
				btnHelp.setOnClickListener(new View.OnClickListener() 
				{         
					@Override
					public void onClick(View arg0) 
					{      
			        	bubbleDialog.cancel();
			        	
			        	helpView = getLayoutInflater().inflate(R.layout.help, null);
			        	
			        	TextView txtHelp = (TextView)helpView.findViewById(R.id.txtHelp);
			        	txtHelp.setText(getString(R.string.help_actiontrips));
				
						DisplayMetrics dm = new DisplayMetrics();  
						getWindowManager().getDefaultDisplay().getMetrics(dm);
						helpDialog = new Dialog(ActionTripsActivity.this, R.style.helpdialog);
						helpDialog.setCanceledOnTouchOutside(true);
						helpDialog.setContentView(helpView);  
						Window win = helpDialog.getWindow();
						WindowManager.LayoutParams params = win.getAttributes();       	    
						// Sizes the help dialog to 90% of screen width and 80% of height; on a
						// 1080x1920 pixel display that is 972x1536.
						params.width = (int)(dm.widthPixels * 0.9);
						params.height = (int)(dm.heightPixels * 0.8);	
						win.setAttributes(params);
						helpDialog.show();					
					}
				});
				
				DisplayMetrics dm = new DisplayMetrics();  
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				bubbleDialog = new Dialog(ActionTripsActivity.this, R.style.bubbledialog);
				bubbleDialog.setCanceledOnTouchOutside(true);
				bubbleDialog.setContentView(bubbleView);  
				Window win = bubbleDialog.getWindow();
				WindowManager.LayoutParams params = win.getAttributes();       	    
				// With TOP|RIGHT gravity, x is an offset from the right edge and y from the top,
				// so the menu sits 13 dp in from the right, just below the title bar.
				params.x = Utils.dip2px(ActionTripsActivity.this, 13);           
				params.y = layoutTitle.getHeight();  
				win.setAttributes(params);
		        win.setGravity(Gravity.TOP | Gravity.RIGHT);		        
				bubbleDialog.show();					
			}
		});			
		
		listTrip = (ListView)findViewById(R.id.listTrip);
        
        listTrip.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) 
			{				
				// Rows whose item is not a Map, and trips with a non-positive id, are ignored;
				// only real trips open the details screen.
				Object selectedObject = totalAdapter.getItem(arg2);
				if (selectedObject instanceof Map<?, ?>)
				{
					int tripId = Integer.valueOf(((Map<?, ?>)selectedObject).get("TripId").toString());
					if (tripId > 0)
					{
					        Bundle bundle = new Bundle();
					        bundle.putInt("TripId", tripId); 
					        bundle.putInt("ActionId", actionId); 
							Intent intent = new Intent(ActionTripsActivity.this, TripDetailsActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);			
					}
				}
			}
		});
		
		listTrip.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() 
		{			
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
			{
				try
				{
					// If menuInfo is not adapter info, the ClassCastException is swallowed and no
					// items are added. info.id is used as the row index into totalAdapter, the
					// same index the up and down checks compare with maps.
					AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
					Object selectedObject = totalAdapter.getItem((int)info.id);
					if (selectedObject instanceof Map<?, ?>)
					{
						Map<?, ?> myMap = (Map<?, ?>)selectedObject;
						int tripId = Integer.valueOf(myMap.get("TripId").toString());
						if (tripId > 0)
						{
							menu.setHeaderTitle(R.string.title_pleasechoose);
							// Move up needs an index past 0 and Move down an index below
							// maps.size() - 1, so with three trips at indexes 0 to 2 only index 1
							// gets both.
							if ((int)info.id > 0)
							{
								menu.add(0, 0, 0, getString(R.string.menu_up));
							}
							if ((int)info.id < maps.size() - 1)
							{
								menu.add(0, 1, 0, getString(R.string.menu_down));
							}
							// Item ids 0, 1 and 2 must match the cases in onContextItemSelected.
							menu.add(0, 2, 0, getString(R.string.menu_delete));
						}
					}
				}
				catch (ClassCastException e) 
				{

				}
			}
		});
		
		// Created on the UI thread in onCreate, so handleMessage runs there; it must exist before
		// onResume first calls loadTrips, whose thread posts to it.
		handlerProgressDialog = new Handler()
		{
			@Override
	    	public void handleMessage(Message msg) 
	    	{
	    		// Code 1 is a finished load. The adapter is attached only when it has rows;
	    		// loadTrips already detached any old one, so an empty result leaves the list
	    		// blank.
	    		if (msg.what == 1)
	    		{
	    			if (!totalAdapter.isEmpty())
	    			{
	                    listTrip.setAdapter(totalAdapter);
	    			}
	                progressDialog.dismiss();	
	                
	    	        // The worker puts ErrorText as "" on success or as a failure message; when it
	    	        // differs from "", the text is shown in a dialog with an OK button.
	    	        String errortext = msg.getData().getString("ErrorText");  
	    	        if (errortext != "")
	    	        {
		    			new AlertDialog.Builder(ActionTripsActivity.this).setCancelable(true).setMessage(errortext).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() 
		                {
		        			@Override
		        			public void onClick(DialogInterface dialog, int which) 
		        			{

		        			}
		        		}).show();
	    	        }
	    		}
	    		else if (msg.what == 2)
	    		{
	                // Codes 2 to 4 end a move or delete: if errortext differs from "", only the
	                // message is shown and the list keeps its old rows; otherwise loadTrips
	                // reloads to show the new order or removal.
	                progressDialog.dismiss();
	                
	    	        String errortext = msg.getData().getString("ErrorText");  
	    	        if (errortext != "")
	    	        {
		    			new AlertDialog.Builder(ActionTripsActivity.this).setCancelable(true).setMessage(errortext).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() 
		                {
		        			@Override
		        			public void onClick(DialogInterface dialog, int which) 
		        			{

		        			}
		        		}).show(); 
	    	        }
	    	        else
	    	        {
	    	        	loadTrips();
	    	        }
	    		}
	    		else if (msg.what == 3)
	    		{
	                progressDialog.dismiss();
	                
	    	        String errortext = msg.getData().getString("ErrorText");  
	    	        if (errortext != "")
	    	        {
		    			new AlertDialog.Builder(ActionTripsActivity.this).setCancelable(true).setMessage(errortext).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() 
		                {
		        			@Override
		        			public void onClick(DialogInterface dialog, int which) 
		        			{

		        			}
		        		}).show(); 
	    	        }
	    	        else
	    	        {
	    	        	loadTrips();
	    	        }
	    		}
	    		else if (msg.what == 4)
	    		{
	                progressDialog.dismiss();
	                
	    	        String errortext = msg.getData().getString("ErrorText");  
	    	        if (errortext != "")
	    	        {
		    			new AlertDialog.Builder(ActionTripsActivity.this).setCancelable(true).setMessage(errortext).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() 
		                {
		        			@Override
		        			public void onClick(DialogInterface dialog, int which) 
		        			{

		        			}
		        		}).show(); 
	    	        }
	    	        else
	    	        {
	    	        	loadTrips();
	    	        }
	    		}
	    		super.handleMessage(msg);
	    	}
	    };
	}

	@Override
	protected void onResume() {
		// Reloads on every return to the screen, which is how additions and edits made in other
		// activities show up here.
		loadTrips();
		super.onResume();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
	    // Each case recovers tripId from the row the menu was opened on, again using info.id as
	    // the row index, and returns true even when the row is not a trip.
	    switch (item.getItemId()) 
	    {
			case 0:
			{
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
				Object selectedObject = totalAdapter.getItem((int)info.id);
				if (selectedObject instanceof Map<?, ?>)
				{
					Map<?, ?> myMap = (Map<?, ?>)selectedObject;
					int tripId = Integer.valueOf(myMap.get("TripId").toString());
					if (tripId > 0)
					{
						moveUpTrip(tripId);
					}
				}
				return true;
			}
			case 1:
			{
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
				Object selectedObject = totalAdapter.getItem((int)info.id);
				if (selectedObject instanceof Map<?, ?>)
				{
					Map<?, ?> myMap = (Map<?, ?>)selectedObject;
					int tripId = Integer.valueOf(myMap.get("TripId").toString());
					if (tripId > 0)
					{
						moveDownTrip(tripId);
					}
				}
				return true;
			}
			case 2:
			{
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
				Object selectedObject = totalAdapter.getItem((int)info.id);
				if (selectedObject instanceof Map<?, ?>)
				{
					Map<?, ?> myMap = (Map<?, ?>)selectedObject;
					int tripId = Integer.valueOf(myMap.get("TripId").toString());
					if (tripId > 0)
					{
						deleteTrip(tripId);
					}
				}
				return true;
			}
	    }

	    return super.onContextItemSelected(item);
	}

	/**
	 * Starts an asynchronous reload: shows the progress dialog, swaps in a fresh TotalAdapter,
	 * then builds rows on a worker thread and posts code 1 to the handler.
	 */
	private void loadTrips()
	{       
		progressDialog = ProgressDialog.show(ActionTripsActivity.this, "", 
				getString(R.string.string_pleasewaitforloadtrips), true, false);
		// The old adapter is detached at once, so the list shows no stale rows while the new ones
		// load.
		if (totalAdapter != null) { listTrip.setAdapter(null); }
		// The anonymous subclass supplies the total row's view, reusing convertView when the list
		// passes one and filling txtTotalValue if the layout has it.
		totalAdapter = new TotalAdapter() 
		{
			 @Override
			 protected View getTotalView(String totalValue, View convertView, ViewGroup parent) 
			 {	
			     View categoryView;
			     if (convertView == null) 
			     {
			    	 categoryView = getLayoutInflater().inflate(R.layout.listdivider, null);
			     } 
			     else 
			     {
			    	 categoryView = convertView;
			     }

			     TextView txtTotalValue = (TextView)categoryView.findViewById(R.id.txtTotalValue);
			     if (txtTotalValue != null) { txtTotalValue.setText(totalValue); }
			     return categoryView;
			 }
		};
		
	    new Thread() 
	    {
	        @Override
	        public void run() 
	        {
				// maps is replaced by a new list rather than reused; the previous load's rows are
				// cleared before the old list is dropped.
				if (maps != null)
				{
					maps.clear();
					maps = null;
				}
				maps = new ArrayList<Map<String, Object>>();
		        
				int totalMileage = 0;
				String tripName;
				String tripDescription;
				List<Trip> trips = tripService.getActionTrips(actionId); 
				if (trips != null)
				{
				    for (Trip trip: trips)
				    {
				    	int tripId = trip.getTripId();
				    	int days = trip.getDays();
				    	int mileage = trip.getMileage();
				    	
				    	// The name starts from the formatted day number; with a departure date,
				    	// the trip's calendar date is appended, where day 1 is the departure date
				    	// itself and day 3 is two days after it.
				    	tripName = String.format(getString(R.string.string_tripname), days);
				        if (action.getDepartureDate() != null && action.getDepartureDate().length() > 0)
				        {
				        	try
				        	{
				        		// A departure date that fails to parse as yyyy-MM-dd is ignored by
				        		// the empty catch, and the name keeps only the day part.
				        		Date departureDate = dateFormat.parse(action.getDepartureDate());
				        		calendar.setTime(departureDate);
				        		calendar.add(Calendar.DAY_OF_MONTH, days - 1);
				        		tripName = tripName + " " + dateFormat.format(calendar.getTime());
				        	}
				        	catch(Exception e) {}
				        }
				        
				        List<Route> routes = tripService.getTripRoutes(tripId);
				        tripDescription = "";
				        // The description chains the stops: the first route gives start and end,
				        // each later route adds only its end, so routes A to B and B to C give
				        // A->B->C, with city and place name joined without a space.
				        for (int j = 0; j < routes.size(); j++)
				        {
				        	if (j == 0)
				        	{
				        		tripDescription = routes.get(0).getStartCity() + routes.get(0).getStartName()
					        				+ "->" + routes.get(0).getEndCity() + routes.get(0).getEndName();
				        	}
				        	else
				        	{
				        		tripDescription = tripDescription + "->" + routes.get(j).getEndCity() + routes.get(j).getEndName();
				        	}
				        }
				        
				        Map<String, Object> map = new HashMap<String, Object>();
				        map.put("TripId", tripId);
					    map.put("txtName", tripName);
					    map.put("txtDescription", tripDescription);
					    map.put("txtAmount", mileage);
					    maps.add(map);
			            
			            totalMileage += mileage;
			        } 
				}
			    // With no trips no Total is set, so the adapter stays empty and the handler will
			    // not attach it.
			    if (maps.size() > 0)
			    {
					simpleAdapter = new SimpleAdapter(ActionTripsActivity.this, maps, R.layout.listitem3, 
		            		new String[] {"txtName", "txtDescription", "txtAmount"}, 
		            		new int[] {R.id.txtName, R.id.txtDescription, R.id.txtAmount});	
					totalAdapter.setTotal(new Total(String.valueOf(totalMileage), simpleAdapter));
			    }
			    
	            Bundle myBundle = new Bundle();
	            // A null trip list is the only load failure reported; an empty list counts as
	            // success.
	            if (trips == null)
	            {
	            	myBundle.putString("ErrorText", getString(R.string.string_loadtripsfailed));
	            }
	            else
	            {
	            	myBundle.putString("ErrorText", "");
	            }	
	    	    Message myMessage = new Message();
	    	    myMessage.what = 1;
	    	    myMessage.setData(myBundle);
	    	    // Hands the result to the UI thread, where the adapter is attached and the dialog
	    	    // dismissed.
	    	    handlerProgressDialog.sendMessage(myMessage);
	        }
	    }.start();
	}
	
	/**
	 * Runs the move on a worker thread and posts code 2 with ErrorText; the handler reloads the
	 * list when errortext equals "".
	 */
	private void moveUpTrip(final int tripId)
	{       
		progressDialog = ProgressDialog.show(ActionTripsActivity.this, "", 
				getString(R.string.string_pleasewaitformoveuptrip), true, false);
	    new Thread() 
	    {
	        @Override
	        public void run() 
	        {
	        	Boolean succeed = tripService.moveUpTrip(tripId);

	            Bundle myBundle = new Bundle();
	            if (!succeed)
	            {
		            myBundle.putString("ErrorText", getString(R.string.string_moveuptripfailed));
	            }
	            else
	            {
	            	myBundle.putString("ErrorText", "");
	            }
	    	    Message myMessage = new Message();
	    	    myMessage.what = 2;
	    	    myMessage.setData(myBundle);
	    	    handlerProgressDialog.sendMessage(myMessage);
	        }
	    }.start();
	}
	
	/**
	 * Same flow as moveUpTrip, but it calls moveDownTrip on the service and posts code 3.
	 */
	private void moveDownTrip(final int tripId)
	{       
		progressDialog = ProgressDialog.show(ActionTripsActivity.this, "", 
				getString(R.string.string_pleasewaitformovedowntrip), true, false);
	    new Thread() 
	    {
	        @Override
	        public void run() 
	        {
	        	Boolean succeed = tripService.moveDownTrip(tripId);

	            Bundle myBundle = new Bundle();
	            if (!succeed)
	            {
		            myBundle.putString("ErrorText", getString(R.string.string_movedowntripfailed));
	            }
	            else
	            {
	            	myBundle.putString("ErrorText", "");
	            }
	    	    Message myMessage = new Message();
	    	    myMessage.what = 3;
	    	    myMessage.setData(myBundle);
	    	    handlerProgressDialog.sendMessage(myMessage);
	        }
	    }.start();
	}
    
	/**
	 * Asks for confirmation first; only Yes shows the progress dialog and starts the delete, which
	 * posts code 4, while No just closes the dialog.
	 */
	private void deleteTrip(final int tripId)
	{       
	    new AlertDialog.Builder(ActionTripsActivity.this).setCancelable(true).setMessage(R.string.string_deletetripconfirm).setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() 
        {
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				progressDialog = ProgressDialog.show(ActionTripsActivity.this, "", 
						getString(R.string.string_pleasewaitfordeletetrip), true, false);
			    new Thread() 
			    {
			        @Override
			        public void run() 
			        {
			        	Boolean succeed = tripService.deleteTrip(tripId);

			            Bundle myBundle = new Bundle();
			            if (!succeed)
			            {
				            myBundle.putString("ErrorText", getString(R.string.string_deletetripfailed));
			            }
			            else
			            {
			            	myBundle.putString("ErrorText", "");
			            }
			    	    Message myMessage = new Message();
			    	    myMessage.what = 4;
			    	    myMessage.setData(myBundle);
			    	    handlerProgressDialog.sendMessage(myMessage);
			        }
			    }.start();
			}
		}).setNegativeButton(R.string.button_no, null).show();
	}
}

/*
 * Shows one trip belonging to an action, identified by the TripId and ActionId extras read in
 * onCreate. The title combines the trip's day count with the date the trip ends. The screen has
 * three controls: an edit button, a help button that opens a sized dialog, and a six-row list.
 * Each control opens another screen and passes both ids to it. onResume rebuilds the list every
 * time through loadMoreListItems, so returning from an editor shows fresh summaries. Row positions
 * must stay in step with the switch in the item click handler.
 */
package com.dorvotor.android.traveller.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dorvotor.android.traveller.R;
import com.dorvotor.android.traveller.models.Action;
import com.dorvotor.android.traveller.models.FineFood;
import com.dorvotor.android.traveller.models.Hotel;
import com.dorvotor.android.traveller.models.ScenicSpot;
import com.dorvotor.android.traveller.models.SpecialtyProduct;
import com.dorvotor.android.traveller.models.Spending;
import com.dorvotor.android.traveller.models.Trip;
import com.dorvotor.android.traveller.services.ActionService;
import com.dorvotor.android.traveller.services.TripService;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TripDetailsActivity extends Activity{
	
	/**
	 * Both ids stay 0 until onCreate reads them. Every screen this activity starts receives them
	 * unchanged.
	 */
	private int actionId = 0;
	private int tripId = 0;
	
	private ActionService actionService = null;
	private TripService tripService = null;
	
	private TextView btnEdit = null;
	private TextView txtTitle = null;
	private TextView btnHelp = null;
	private ListView listMore = null;
	private Dialog helpDialog = null;
	private View helpView = null;
	
	/**
	 * Replaced with a new list and adapter on every call to loadMoreListItems.
	 */
	private List<Map<String, Object>> mapsMore = null;
	private SimpleAdapter simpleAdapterMore = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tripdetails);
		
		Intent intent = getIntent();
		// The starting intent must carry extras, because getExtras is dereferenced directly. A
		// missing key reads as 0.
		Bundle b = intent.getExtras();
		tripId = b.getInt("TripId");
		actionId = b.getInt("ActionId");
		
		actionService = new ActionService(this);
		tripService = new TripService(this);
		
		btnEdit = (TextView)findViewById(R.id.btnEdit);
		btnEdit.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Bundle b = new Bundle();
				b.putInt("TripId", tripId);
				b.putInt("ActionId", actionId);
				Intent intent = new Intent(TripDetailsActivity.this, EditTripActivity.class);
				intent.putExtras(b);
				startActivity(intent);
			}
			
		});
		
		txtTitle = (TextView)findViewById(R.id.txtTitle);
		
		// The title is the string_tripname format filled with the day count. The end date is
		// appended only when both the trip and a parseable departure date exist.
		Trip trip = tripService.getTrip(tripId);
		if(trip != null){
			String title = String.format(getString(R.string.string_tripname), trip.getDays());
			Action action = actionService.getAction(actionId);
			// The departure date is stored as text in yyyy-MM-dd form. An empty or null value
			// leaves the title without a date.
			if(action.getDepartureDate() != null && action.getDepartureDate().length() > 0){
				Calendar calendar = Calendar.getInstance(Locale.CHINA);
				DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd" );
				try{
					Date departureDate = dateFormat.parse(action.getDepartureDate());
					calendar.setTime(departureDate);
					// The last day is the departure date plus days minus one, because the
					// departure day counts as day one. For example, a 3-day trip adds 2 days, so a
					// trip leaving on the 10th shows the 12th.
					calendar.add(Calendar.DAY_OF_MONTH, trip.getDays() - 1);
					title += " " + dateFormat.format(calendar.getTime());
				}
				catch(Exception ex){
					
				}
			}
			txtTitle.setText(title);
		}
		
		btnHelp = (TextView)findViewById(R.id.btnHelp);
		btnHelp.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
				
				// The view and dialog are rebuilt on each click, replacing any earlier instances
				// held in the fields.
				helpView = getLayoutInflater().inflate(R.layout.help, null);
				TextView txtHelp = (TextView)helpView.findViewById(R.id.txtHelp);
				txtHelp.setText(getString(R.string.help_tripdetails));
				
				DisplayMetrics dm = new DisplayMetrics();   
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				
				helpDialog = new Dialog(TripDetailsActivity.this, R.style.helpdialog);
				helpDialog.setCanceledOnTouchOutside(true);
				helpDialog.setContentView(helpView);
				Window win = helpDialog.getWindow();
				WindowManager.LayoutParams params = win.getAttributes();
				// The dialog is sized from the screen metrics. For example, a 1080x1920 display
				// gives a 972x1536 dialog, since the cast truncates 90% and 80%.
				params.width = (int)(dm.widthPixels * 0.9);
				params.height = (int)(dm.heightPixels * 0.8);
				win.setAttributes(params);
				helpDialog.show();
			}
			
		});
		
		listMore = (ListView)findViewById(R.id.listMore);
		listMore.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Bundle b = new Bundle();
				b.putInt("ActionId", actionId);
				b.putInt("TripId", tripId);
				// Positions follow the order in which loadMoreListItems adds rows: 0 scenic spots,
				// 1 food, 2 specialty products, 3 hotels, 4 spending. Position 5, the diary row,
				// reaches the diary editor through the default branch.
				switch(position){
					case 0://景点
						Intent intentScenicSpot = new Intent(TripDetailsActivity.this, TripScenicSpotsActivity.class);
						intentScenicSpot.putExtras(b);
						startActivity(intentScenicSpot);
						break;
					case 1://美食
						Intent intentFineFood = new Intent(TripDetailsActivity.this, TripFineFoodsActivity.class);
						intentFineFood.putExtras(b);
						startActivity(intentFineFood);
						break;
					case 2://特产
						Intent intentSP = new Intent(TripDetailsActivity.this, TripSpecialtyProductsActivity.class);
						intentSP.putExtras(b);
						startActivity(intentSP);
						break;
					case 3://酒店
						Intent intentHotel = new Intent(TripDetailsActivity.this, TripHotelsActivity.class);
						intentHotel.putExtras(b);
						startActivity(intentHotel);
						break;
					case 4://花费
						Intent intentSpending = new Intent(TripDetailsActivity.this, TripSpendingsActivity.class);
						intentSpending.putExtras(b);
						startActivity(intentSpending);
						break;
					default:
						Intent intent = new Intent(TripDetailsActivity.this, EditDiaryActivity.class);
						intent.putExtras(b);
						startActivity(intent);
						break;
				}
			}
			
		});
	}
	
	@Override
    protected void onResume() {
		// The list is rebuilt here rather than in onCreate, so it runs on the first display and
		// again after every child screen closes.
		loadMoreListItems();
    	super.onResume();
    }
	
	private void loadMoreListItems(){
		// The old adapter is detached before a new list and adapter replace it.
		if(simpleAdapterMore != null){
			listMore.setAdapter(null);
		}
		
		mapsMore = new ArrayList<Map<String, Object>>();
		// Names are joined with a bare comma, so two spots A and B read "A,B". A null or empty
		// list, or names that add up to nothing, shows the not-entered text.
		String description = "";
		List<ScenicSpot> scenicSpots = tripService.getTripScenicSpots(tripId);
		if(scenicSpots != null){
			for(ScenicSpot scenicSpot : scenicSpots){
				if(description.length() > 0){
					description += ",";
				}
				description += scenicSpot.getName();
			}
		}
		if(description.length() == 0){
			description = getString(R.string.string_notenter);
		}
		Map<String, Object> mapScenicSpot = new HashMap<String, Object>();
		mapScenicSpot.put("txtName", getString(R.string.menu_scenicspot));
		mapScenicSpot.put("txtDescription", description);
		mapsMore.add(mapScenicSpot);
		
		description = "";
		List<FineFood> fineFoods = tripService.getTripFineFoods(tripId);
		if(fineFoods != null){
			for(FineFood fineFood : fineFoods){
				if(description.length() > 0){
					description += ",";
				}
				description += fineFood.getName();
			}
		}
		if(description.length() == 0){
			description = getString(R.string.string_notenter);
		}
		Map<String, Object> mapFineFood = new HashMap<String, Object>();
		mapFineFood.put("txtName", getString(R.string.menu_finefood));
		mapFineFood.put("txtDescription", description);
		mapsMore.add(mapFineFood);
		
		description = "";
		List<SpecialtyProduct> specialtyProducts = tripService.getTripSpecialtyProducts(tripId);
		if(specialtyProducts != null){
			for(SpecialtyProduct specialtyProduct : specialtyProducts){
				if(description.length() > 0){
					description += ",";
				}
				description += specialtyProduct.getName();
			}
		}
		if(description.length() == 0){
			description = getString(R.string.string_notenter);
		}
		Map<String, Object> mapSpecialtyProduct = new HashMap<String, Object>();
		mapSpecialtyProduct.put("txtName", getString(R.string.menu_specialtyproduct));
		mapSpecialtyProduct.put("txtDescription", description);
		mapsMore.add(mapSpecialtyProduct);
		
		description = "";
		List<Hotel> hotels = tripService.getTripHotels(tripId);
		if(hotels != null){
			for(Hotel hotel : hotels){
				if(description.length() > 0){
					description += ",";
				}
				description += hotel.getName();
			}
		}
		if(description.length() == 0){
			description = getString(R.string.string_notenter);
		}
		Map<String, Object> mapHotel = new HashMap<String, Object>();
		mapHotel.put("txtName", getString(R.string.menu_hotel));
		mapHotel.put("txtDescription", description);
		mapsMore.add(mapHotel);
		
		description = "";
		// Spendings are grouped by their abstract text, and amounts are summed per group with
		// BigDecimal. The grand total sums all entries. For example, taxi 10, food 5, taxi 20
		// gives taxi 30, food 5 and a total of 35.
		BigDecimal totalAmount = BigDecimal.ZERO;
		List<Spending> spendings = tripService.getTripSpendings(tripId);
		Map<String, BigDecimal> map = new HashMap<String, BigDecimal>();
		if(spendings != null){
			for(Spending spending: spendings){
				if(map.containsKey(spending.getAbstract())){
					map.put(spending.getAbstract(), map.get(spending.getAbstract()).add(spending.getAmount()));
				}
				else{
					map.put(spending.getAbstract(), spending.getAmount());
				}
				totalAmount = totalAmount.add(spending.getAmount());
			}
		}
		// BigDecimal.equals also compares scale. A total such as 0.00 therefore does not match
		// ZERO and still produces a summary.
		if(!totalAmount.equals(BigDecimal.ZERO)){
			// HashMap iteration order is unspecified, so the category order in the text may differ
			// between runs. Categories here are separated by a comma and a space.
			for(String key : map.keySet()){
				if(description.length() > 0){
					description += ", ";
				}
				description += String.format(getString(R.string.string_spendingdescription), key, map.get(key));
			}
			// The per-category text and the total fill the string_spendingsummary format.
			description = String.format(getString(R.string.string_spendingsummary), description, totalAmount);
		}
		else{
			description = getString(R.string.string_notenter);
		}
		Map<String, Object> mapSpending = new HashMap<String, Object>();
		mapSpending.put("txtName", getString(R.string.menu_spending));
		mapSpending.put("txtDescription", description);
		mapsMore.add(mapSpending);
		
		description = "";
		// The trip is read again instead of reusing onCreate's copy, so diary edits made in the
		// child screen appear on return.
		Trip trip = tripService.getTrip(tripId);
		if(trip != null){
			description = trip.getCleanDiary();
		}
		if(description.length() == 0){
			description = getString(R.string.string_notenter);
		}
		Map<String, Object> mapDiary = new HashMap<String, Object>();
		mapDiary.put("txtName", getString(R.string.menu_diary));
		mapDiary.put("txtDescription", description);
		mapsMore.add(mapDiary);
		
		// Each row map supplies its txtName and txtDescription values to the matching view ids in
		// listitem1.
		simpleAdapterMore = new SimpleAdapter(
				this, 
				mapsMore, 
				R.layout.listitem1,
				new String[] { "txtName", "txtDescription" }, 
				new int[] { R.id.txtName, R.id.txtDescription }
			);
		listMore.setAdapter(simpleAdapterMore);
	}

	
	public void onFailedToReceiveAd(Object arg0) {
		
	}


	public void onPlayFinish() {
		
	}


	public void onReceiveAd(Object arg0) {
		
	}

}

/*
 * Shows one trip's spendings in up to seven category groups, each group with a header that carries
 * its subtotal, and lets the user add, edit, copy, paste and delete spendings. Each time the
 * screen resumes, loadSpendings runs a worker thread that sorts the spendings into per-category
 * row lists and builds a CategoryAdapter, then posts message 1 to the handler, which attaches the
 * adapter and dismisses the progress dialog on the main thread. Delete and paste follow the same
 * pattern with messages 2 and 3, and reload the list when they succeed. A copied spending id is
 * kept on the TravellerApp object so the bubble menu's paste can insert a copy under this screen's
 * action and trip. The single progressDialog field is shared by all three flows.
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
import com.dorvotor.android.traveller.models.Spending;
import com.dorvotor.android.traveller.services.TripService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TripSpendingsActivity extends Activity {
	/**
	 * Read from the launching intent's extras in onCreate; new and pasted spendings are stamped
	 * with both, and tripId selects which spendings are loaded.
	 */
	private int actionId = 0;
	private int tripId = 0;
	
	/**
	 * Created in onCreate and used from the worker threads for every read and write.
	 */
	private TripService service = null;

	private RelativeLayout layoutTitle = null;

	private TextView btnAdd = null;
	private TextView btnMore = null;
	
	/**
	 * Rebuilt, together with bubbleView, on each tap of the More button, so the listeners always
	 * belong to the dialog being shown.
	 */
	private Dialog bubbleDialog = null;
	private View bubbleView = null;
	
	private Dialog helpDialog = null;
	private View helpView = null;

	private ListView listSpending = null;
	
	/**
	 * Shared by the load, delete and paste flows; loadSpendings and onDestroy decide what to do by
	 * checking whether it is showing.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Worker threads post their results here; the handler then dismisses progressDialog and
	 * updates the list on the main thread.
	 */
	private Handler handlerProgressDialog = null;

	/**
	 * Each subTotalN / mapsN / simpleAdapterN triple holds one category: N from 1 to 6 collects
	 * spendings whose abstract equals the option_abstractN string, and 7 collects all the rest.
	 * The load worker resets every triple before it refills them.
	 */
	private BigDecimal subTotal1 = BigDecimal.ZERO;
	private List<Map<String, Object>> maps1 = null;
	private SimpleAdapter simpleAdapter1 = null;
	private BigDecimal subTotal2 = BigDecimal.ZERO;
	private List<Map<String, Object>> maps2 = null;
	private SimpleAdapter simpleAdapter2 = null;
	private BigDecimal subTotal3 = BigDecimal.ZERO;
	private List<Map<String, Object>> maps3 = null;
	private SimpleAdapter simpleAdapter3 = null;
	private BigDecimal subTotal4 = BigDecimal.ZERO;
	private List<Map<String, Object>> maps4 = null;
	private SimpleAdapter simpleAdapter4 = null;
	private BigDecimal subTotal5 = BigDecimal.ZERO;
	private List<Map<String, Object>> maps5 = null;
	private SimpleAdapter simpleAdapter5 = null;
	private BigDecimal subTotal6 = BigDecimal.ZERO;
	private List<Map<String, Object>> maps6 = null;
	private SimpleAdapter simpleAdapter6 = null;
	private BigDecimal subTotal7 = BigDecimal.ZERO;
	private List<Map<String, Object>> maps7 = null;
	private SimpleAdapter simpleAdapter7 = null;
	
	/**
	 * Replaced by a new instance on every load; row clicks and the context menu look up their rows
	 * in whichever instance is current.
	 */
	private CategoryAdapter categoryAdapter = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
	    this.setContentView(R.layout.tripspendings);
	    
	    this.layoutTitle = (RelativeLayout)this.findViewById(R.id.relativeLayout1);
	    
	    Intent intent = this.getIntent();
	    Bundle b = intent.getExtras();
		// The launching intent must carry extras; Bundle.getInt gives 0 for a key that is absent.
		this.actionId = b.getInt("ActionId");
		this.tripId = b.getInt("TripId");
		
		this.service = new TripService(this);
	    
		this.btnAdd = (TextView)findViewById(R.id.btnAdd);
		this.btnAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passing ActionId and TripId without a SpendingId opens the editor for a new
				// spending. The row click passes only SpendingId, to edit an existing one.
				Bundle b = new Bundle();
				b.putInt("ActionId", actionId);
				b.putInt("TripId", tripId);
				Intent intent = new Intent(TripSpendingsActivity.this, EditSpendingActivity.class);
				intent.putExtras(b);
				startActivity(intent);
			}
		});
		
		this.btnMore = (TextView)findViewById(R.id.btnMore);
		this.btnMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
		    	// Inflated afresh on each tap, so the paste and help listeners below bind to the
		    	// view that the new dialog shows.
		    	bubbleView = getLayoutInflater().inflate(R.layout.tripspendingsbubblemenu, null);
				
				TextView btnPaste = (TextView)bubbleView.findViewById(R.id.btnPaste);
				btnPaste.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						bubbleDialog.cancel();
						
						final TravellerApp app = (TravellerApp)TripSpendingsActivity.this.getApplication();
						// The copy id is kept on the application object by the context menu's Copy,
						// so it persists beyond this screen. A value of 0 means nothing
						// has been copied, and paste then does nothing.
						final int spendingId = app.getCopySpendingId();
						if(spendingId > 0)
						{
							// Indeterminate and not cancelable, so the user waits until the
							// handler dismisses it in its message 3 branch.
							progressDialog = ProgressDialog.show(TripSpendingsActivity.this, "", getString(R.string.string_pleasewaitforpastespending), true, false);
							Thread thread = new Thread() {
								@Override
								public void run()
								{
									// Runs on the worker: reads the copied spending, moves it to
									// this screen's action and trip, and inserts it as a new
									// record, so the source spending stays where it was.
									Spending spending = service.getSpending(spendingId);
									spending.setActionId(actionId);
									spending.setTripId(tripId);
									Boolean succeed = service.insertSpending(spending);
									
									// Cleared whether or not the insert worked, so pasting again
									// needs a fresh Copy.
									app.setCopySpendingId(0);
									
				    				// An empty ErrorText means success; on success the handler's
				    				// branch for message 3 reloads the list.
				    				Bundle data = new Bundle();
				    				if(succeed == false)
				    				{
				    					data.putString("ErrorText", getString(R.string.string_pastespendingfailed));
				    				}
				    				else
				    				{
				    					data.putString("ErrorText", "");
				    				}
				    				Message msg = new Message();
				    				msg.what = 3;
				    				msg.setData(data);
				    				handlerProgressDialog.sendMessage(msg);
								}
							};
							thread.start();
						}
					}
				});
				TextView btnHelp = (TextView)bubbleView.findViewById(R.id.btnHelp);
				btnHelp.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						bubbleDialog.cancel();
				    	
				    	helpView = getLayoutInflater().inflate(R.layout.help, null);
						
						TextView txtHelp = (TextView)helpView.findViewById(R.id.txtHelp);
						txtHelp.setText(getString(R.string.help_tripspendings));

						// The help dialog is sized from the display: 90% of the width and 80% of
						// the height, so a 1080x1920 screen gives 972x1536 pixels.
						DisplayMetrics dm = new DisplayMetrics();
						getWindowManager().getDefaultDisplay().getMetrics(dm);
				    	
				    	helpDialog = new Dialog(TripSpendingsActivity.this, R.style.helpdialog);
				    	helpDialog.setCanceledOnTouchOutside(true);
						helpDialog.setContentView(helpView);
						
						Window win = helpDialog.getWindow();
			    		WindowManager.LayoutParams params = win.getAttributes();
			    		params.width = (int) (dm.widthPixels * 0.9);
			    		params.height = (int) (dm.heightPixels * 0.8);
			    		win.setAttributes(params);
						
						helpDialog.show();
					}
				});
				
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
		    	
		    	bubbleDialog = new Dialog(TripSpendingsActivity.this, R.style.bubbledialog);
		    	bubbleDialog.setCanceledOnTouchOutside(true);
		    	bubbleDialog.setContentView(bubbleView);
		    	
				Window win = bubbleDialog.getWindow();
	    		WindowManager.LayoutParams params = win.getAttributes();
	    		// With TOP|RIGHT gravity, x is measured in from the right edge (13dp converted to
	    		// pixels) and y puts the bubble just below the title bar, whose height is only
	    		// known once layout has run.
	    		params.x = Utils.dip2px(TripSpendingsActivity.this, 13.0F);
	    		params.y = layoutTitle.getHeight();
	    		win.setAttributes(params);
	    		win.setGravity(Gravity.TOP | Gravity.RIGHT);
		    	
		    	bubbleDialog.show();
			}
		});
		
	    this.listSpending = (ListView)this.findViewById(R.id.listSpending);
	    this.listSpending.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only rows backed by a Map, which are the spending rows built in loadSpendings,
				// open the editor; any other item is ignored.
				Object obj = categoryAdapter.getItem(position);
				if(obj instanceof Map<?, ?>)
				{
					// SpendingId was stored as an Integer, so the toString and valueOf round trip
					// gives back the same id.
					int spendingId = Integer.valueOf(((Map<?, ?>)obj).get("SpendingId").toString());
					if(spendingId > 0)
					{
						Bundle b = new Bundle();
						b.putInt("SpendingId", spendingId);
						Intent intent = new Intent(TripSpendingsActivity.this, EditSpendingActivity.class);
						intent.putExtras(b);
						startActivity(intent);
					}
				}
			}
    	});
    	this.listSpending.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				try
				{
					AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
					// Looks the row up by the menu info's id, the same key that
					// onContextItemSelected uses later, so the menu and the chosen action refer to
					// the same row.
					Object obj = categoryAdapter.getItem((int)info.id);
					if(obj instanceof Map<?, ?>)
					{
						@SuppressWarnings("unchecked")
						Map<String,Object> item = (Map<String,Object>)obj;
						int spendingId = Integer.valueOf(item.get("SpendingId").toString());
						if(spendingId > 0)
						{
							// Item ids 0 (copy) and 1 (delete) must match the cases in
							// onContextItemSelected.
							menu.setHeaderTitle(R.string.title_pleasechoose);
							menu.add(0, 0, 0, getString(R.string.menu_copy));
							menu.add(0, 1, 0, getString(R.string.menu_delete));
						}
					}
				}
				catch (ClassCastException e)
				{ 
			    	
				}
			}
    	});
		
		// Created on the main thread, so messages that workers send are handled there, where views
		// and dialogs may be touched. what 1 is a finished load, 2 a delete and 3 a paste.
		this.handlerProgressDialog = new Handler() {
    		@Override
    		public void handleMessage(Message msg) {
    			// A screen destroyed while a worker ran (rotated or closed) takes no answer.
    			if(isDestroyed())
    				return;
    			if(msg.what == 1)
    			{
    				// An empty adapter is not attached; loadSpendings already detached the
    				// previous adapter, so the list stays empty.
    				if(categoryAdapter.isEmpty() == false)
    					listSpending.setAdapter(categoryAdapter);
    				// Dismissed before any alert or reload; loadSpendings refuses to start while
    				// this dialog is showing.
    				progressDialog.dismiss();
    				String errorText = msg.getData().getString("ErrorText");
    				if(errorText != "")
    				{
    					new AlertDialog.Builder(TripSpendingsActivity.this).setCancelable(true)
    		 			.setMessage(errorText)
    		 			.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
    		 				public void onClick(DialogInterface dialog, int which)
    		 				{
    						}
    					})
    		 			.show();
    				}
    			}
    			else if(msg.what == 2)
    			{
    				progressDialog.dismiss();
    				String errorText = msg.getData().getString("ErrorText");
    				if(errorText != "")
    				{
    					new AlertDialog.Builder(TripSpendingsActivity.this).setCancelable(true)
    		 			.setMessage(errorText)
    		 			.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
    		 				public void onClick(DialogInterface dialog, int which)
    		 				{
    						}
    					})
    		 			.show();
    				}
    				else
    				{
    					// A successful delete reloads the list. This works only because the dialog
    					// was dismissed just above, which lets the guard in loadSpendings pass.
    					loadSpendings();
    				}
    			}
    			else if(msg.what == 3)
    			{
    				progressDialog.dismiss();
    				String errorText = msg.getData().getString("ErrorText");
    				if(errorText != "")
    				{
    					new AlertDialog.Builder(TripSpendingsActivity.this).setCancelable(true)
    		 			.setMessage(errorText)
    		 			.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
    		 				public void onClick(DialogInterface dialog, int which)
    		 				{
    						}
    					})
    		 			.show();
    				}
    				else
    				{
    					// A successful paste reloads so that the new copy appears in its category.
    					loadSpendings();
    				}
    			}
    			super.handleMessage(msg);
    		}
    	};
	}

	@Override
	protected void onDestroy() {
		// A load, delete or paste still running when the screen goes takes its dialog with it.
		if(this.progressDialog != null && this.progressDialog.isShowing())
			this.progressDialog.dismiss();
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		// Runs on the first show and on every return, for example from EditSpendingActivity, so
		// added or edited spendings appear without any other signal.
		this.loadSpendings();
		super.onResume();
	}
	
	@Override
    public boolean onContextItemSelected(MenuItem item) {
    	// Stays true for the two handled items; any other id is left to the framework's answer.
    	boolean result = true;
        switch (item.getItemId()) {
	        case 0:
	        {
	        	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
				Object obj = this.categoryAdapter.getItem((int)info.id);
	        	if(obj instanceof Map<?, ?>)
	        	{
	        		@SuppressWarnings("unchecked")
					Map<String, Object> map = (Map<String, Object>)obj;
	        		int spendingId = Integer.valueOf(map.get("SpendingId").toString());
		        	if(spendingId > 0)
		        	{
		        		TravellerApp app = (TravellerApp)this.getApplication();
		        		// Only records which spending to copy; nothing is inserted until Paste is
		        		// chosen from the bubble menu.
		        		app.setCopySpendingId(spendingId);
		        	}
	        	}
	        	break;
	        }
	        case 1:
	        {
	        	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
				Object obj = this.categoryAdapter.getItem((int)info.id);
	        	if(obj instanceof Map<?, ?>)
	        	{
	        		@SuppressWarnings("unchecked")
					Map<String, Object> map = (Map<String, Object>)obj;
	        		int spendingId = Integer.valueOf(map.get("SpendingId").toString());
		        	if(spendingId > 0)
		        	{
		        		// Nothing is deleted yet; deleteSpending asks for confirmation first.
		        		this.deleteSpending(spendingId);
		        	}
	        	}
	        	break;
	        }
	        default:
	        {
	        	result = super.onContextItemSelected(item);
	        }
        }
        return result;
    }

    private void loadSpendings()
    {
    	// A load still running (its dialog showing) answers for this resume too.
    	if(this.progressDialog != null && this.progressDialog.isShowing())
    		return;
    	final Activity activity = this;
    	// Shown before the worker starts, so the guard above also blocks loads that overlap this
    	// one.
    	this.progressDialog = ProgressDialog.show(TripSpendingsActivity.this, "", getString(R.string.string_pleasewaitforloadspendings), true, false);
    	// Detaches the old adapter before the worker begins changing the shared row lists, so the
    	// list does not show rows while they are being rebuilt.
    	if(this.categoryAdapter != null)
    		this.listSpending.setAdapter(null);
		// Supplies the views for the header rows. A category header shows its title and subtotal;
		// the total row shows only a value. Both use the listdivider layout.
		this.categoryAdapter = new CategoryAdapter() {
			@Override
			protected View getDividerView(String title, String subTotalValue, int index, View convertView, ViewGroup parent)
			{
				View dividerView = null;
				// Reuses the recycled view when the list passes one in, and inflates a new one
				// only otherwise.
				if(convertView == null)
				{
					dividerView = getLayoutInflater().inflate(R.layout.listdivider, null);
				}
				else
				{
					dividerView = convertView;
				}
				
				TextView txtName = (TextView)dividerView.findViewById(R.id.txtName);
				// The null checks let the layout leave out either field without a crash.
				if(txtName != null)
					txtName.setText(title);
				
				TextView txtTotalValue = (TextView)dividerView.findViewById(R.id.txtTotalValue);
				if(txtTotalValue != null)
					txtTotalValue.setText(subTotalValue);
				
				return dividerView;
			}
			@Override
			protected View getTotalView(String totalValue, View convertView, ViewGroup parent)
			{
				View dividerView = null;
				if(convertView == null)
				{
					dividerView = getLayoutInflater().inflate(R.layout.listdivider, null);
				}
				else
				{
					dividerView = convertView;
				}

				// Only the total value is set here; txtName is left as the inflated or recycled
				// view has it.
				TextView txtTotalValue = (TextView)dividerView.findViewById(R.id.txtTotalValue);
				if(txtTotalValue != null)
					txtTotalValue.setText(totalValue);
				
				return dividerView;
			}
		};
    	Thread thread = new Thread() {
			@Override
			public void run()
			{
				// The same reset is done for each of the seven categories: the subtotal goes back
				// to zero and a new row list is built before anything is read.
				subTotal1 = BigDecimal.ZERO;
	    		if(maps1 != null)
	    		{
	    			maps1.clear();
	    			maps1 = null;
	    		}
	    		maps1 = new ArrayList<Map<String, Object>>();
				subTotal2 = BigDecimal.ZERO;
	    		if(maps2 != null)
	    		{
	    			maps2.clear();
	    			maps2 = null;
	    		}
	    		maps2 = new ArrayList<Map<String, Object>>();
				subTotal3 = BigDecimal.ZERO;
	    		if(maps3 != null)
	    		{
	    			maps3.clear();
	    			maps3 = null;
	    		}
	    		maps3 = new ArrayList<Map<String, Object>>();
				subTotal4 = BigDecimal.ZERO;
	    		if(maps4 != null)
	    		{
	    			maps4.clear();
	    			maps4 = null;
	    		}
	    		maps4 = new ArrayList<Map<String, Object>>();
				subTotal5 = BigDecimal.ZERO;
	    		if(maps5 != null)
	    		{
	    			maps5.clear();
	    			maps5 = null;
	    		}
	    		maps5 = new ArrayList<Map<String, Object>>();
				subTotal6 = BigDecimal.ZERO;
	    		if(maps6 != null)
	    		{
	    			maps6.clear();
	    			maps6 = null;
	    		}
	    		maps6 = new ArrayList<Map<String, Object>>();
				subTotal7 = BigDecimal.ZERO;
	    		if(maps7 != null)
	    		{
	    			maps7.clear();
	    			maps7 = null;
	    		}
	    		maps7 = new ArrayList<Map<String, Object>>();
	    		// A null result means the read failed: the loop is skipped, no categories are
	    		// added and an error is posted. An empty list is not an error.
	    		List<Spending> spendings = service.getTripSpendings(tripId);
	    		if(spendings != null)
	    		{
	    	    	for(Spending spending : spendings)
	    	    	{
	    	    		int spendingId = spending.getSpendingId();
	    	    		String _abstract = spending.getAbstract();
	    	    		String description = spending.getDescription();
	    	    		BigDecimal amount = spending.getAmount();

	    	    		Map<String,Object> map = new HashMap<String,Object>();
						map.put("SpendingId", spendingId);
						map.put("txtName", _abstract);
						map.put("txtDescription", description);
						// Formats to two decimals in the default locale, rounding half up; for
						// example 3.456 becomes "3.46" and 12.5 becomes "12.50".
						map.put("txtAmount", String.format("%.2f", amount));
	    	    		
	    	    		// Categories match on exact equality with the localized option strings,
	    	    		// checked in order from 1 to 6; a spending matching none goes to category
	    	    		// 7.
	    	    		if(_abstract.compareTo(getString(R.string.option_abstract1)) == 0)
	    	    		{
	    	    			subTotal1 = subTotal1.add(amount);
							maps1.add(map);
	    	    		}
	    	    		else if(_abstract.compareTo(getString(R.string.option_abstract2)) == 0)
	    	    		{
	    	    			subTotal2 = subTotal2.add(amount);
							maps2.add(map);
	    	    		}
	    	    		else if(_abstract.compareTo(getString(R.string.option_abstract3)) == 0)
	    	    		{
	    	    			subTotal3 = subTotal3.add(amount);
							maps3.add(map);
	    	    		}
	    	    		else if(_abstract.compareTo(getString(R.string.option_abstract4)) == 0)
	    	    		{
	    	    			subTotal4 = subTotal4.add(amount);
							maps4.add(map);
	    	    		}
	    	    		else if(_abstract.compareTo(getString(R.string.option_abstract5)) == 0)
	    	    		{
	    	    			subTotal5 = subTotal5.add(amount);
							maps5.add(map);
	    	    		}
	    	    		else if(_abstract.compareTo(getString(R.string.option_abstract6)) == 0)
	    	    		{
	    	    			subTotal6 = subTotal6.add(amount);
							maps6.add(map);
	    	    		}
	    	    		else
	    	    		{
	    	    			// Any other abstract falls into the last category
	    	    			subTotal7 = subTotal7.add(amount);
							maps7.add(map);
	    	    		}
	    	    	}
	    		}
				
				// Only categories that have rows get a header, and the headers always come in the
				// fixed order 1 to 7, whatever order the spendings arrived in.
				if(maps1.size() > 0)
		    	{
			    	// Binds three keys to the three views of listitem3. SpendingId stays in the
			    	// map but is not displayed; the click and context menu handlers read it from
			    	// there.
			    	simpleAdapter1 = new SimpleAdapter(activity, maps1, R.layout.listitem3,
							new String[] { "txtName", "txtDescription", "txtAmount"},
							new int[] { R.id.txtName, R.id.txtDescription, R.id.txtAmount, });
			    	// The header shows the category's summed amount: for example 10.00 and 2.50
			    	// give "12.50".
			    	categoryAdapter.addCategory(getString(R.string.option_abstract1), String.format("%.2f", subTotal1), simpleAdapter1);
		    	}
				if(maps2.size() > 0)
		    	{
			    	simpleAdapter2 = new SimpleAdapter(activity, maps2, R.layout.listitem3,
							new String[] { "txtName", "txtDescription", "txtAmount"},
							new int[] { R.id.txtName, R.id.txtDescription, R.id.txtAmount, });
			    	categoryAdapter.addCategory(getString(R.string.option_abstract2), String.format("%.2f", subTotal2), simpleAdapter2);
		    	}
				if(maps3.size() > 0)
		    	{
			    	simpleAdapter3 = new SimpleAdapter(activity, maps3, R.layout.listitem3,
							new String[] { "txtName", "txtDescription", "txtAmount"},
							new int[] { R.id.txtName, R.id.txtDescription, R.id.txtAmount, });
			    	categoryAdapter.addCategory(getString(R.string.option_abstract3), String.format("%.2f", subTotal3), simpleAdapter3);
		    	}
				if(maps4.size() > 0)
		    	{
			    	simpleAdapter4 = new SimpleAdapter(activity, maps4, R.layout.listitem3,
							new String[] { "txtName", "txtDescription", "txtAmount"},
							new int[] { R.id.txtName, R.id.txtDescription, R.id.txtAmount, });
			    	categoryAdapter.addCategory(getString(R.string.option_abstract4), String.format("%.2f", subTotal4), simpleAdapter4);
		    	}
				if(maps5.size() > 0)
		    	{
			    	simpleAdapter5 = new SimpleAdapter(activity, maps5, R.layout.listitem3,
							new String[] { "txtName", "txtDescription", "txtAmount"},
							new int[] { R.id.txtName, R.id.txtDescription, R.id.txtAmount, });
			    	categoryAdapter.addCategory(getString(R.string.option_abstract5), String.format("%.2f", subTotal5), simpleAdapter5);
		    	}
				if(maps6.size() > 0)
		    	{
			    	simpleAdapter6 = new SimpleAdapter(activity, maps6, R.layout.listitem3,
							new String[] { "txtName", "txtDescription", "txtAmount"},
							new int[] { R.id.txtName, R.id.txtDescription, R.id.txtAmount, });
			    	categoryAdapter.addCategory(getString(R.string.option_abstract6), String.format("%.2f", subTotal6), simpleAdapter6);
		    	}
				if(maps7.size() > 0)
		    	{
			    	simpleAdapter7 = new SimpleAdapter(activity, maps7, R.layout.listitem3,
							new String[] { "txtName", "txtDescription", "txtAmount"},
							new int[] { R.id.txtName, R.id.txtDescription, R.id.txtAmount, });
			    	categoryAdapter.addCategory(getString(R.string.option_abstract7), String.format("%.2f", subTotal7), simpleAdapter7);
		    	}

				Bundle data = new Bundle();
				// Only a failed read is reported, since an empty trip just yields an empty adapter
				// that the handler does not attach.
				if(spendings == null)
				{
					data.putString("ErrorText", getString(R.string.string_loadspendingsfailed));
				}
				else
				{
					data.putString("ErrorText", "");
				}
				Message msg = new Message();
				// what 1 sends this result to the handler's load branch, which attaches
				// categoryAdapter.
				msg.what = 1;
				msg.setData(data);
				handlerProgressDialog.sendMessage(msg);
			}
		};
		thread.start();
    }
    
    private void deleteSpending(final int spendingId)
    {
		// The delete starts only on Yes; No and a cancel just close the dialog.
		new AlertDialog.Builder(this).setCancelable(true)
			.setMessage(R.string.string_deletespendingconfirm)
			.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which)
		        {
					// Set on the shared field so that the handler's branch for message 2 can
					// dismiss this same dialog.
					progressDialog = ProgressDialog.show(TripSpendingsActivity.this, "", getString(R.string.string_pleasewaitfordeletespending), true, false);
    				Thread thread = new Thread() {
    					@Override
    					public void run() {
    						// Runs off the main thread; the result is passed back through the
    						// handler rather than by touching views here.
    						Boolean succeed = service.deleteSpending(spendingId);
    						
    	    				Bundle data = new Bundle();
    	    				if(succeed == false)
    	    				{
    	    					data.putString("ErrorText", getString(R.string.string_deletespendingfailed));
    	    				}
    	    				else
    	    				{
    	    					data.putString("ErrorText", "");
    	    				}
    	    				Message msg = new Message();
    	    				// what 2 sends the result to the delete branch, which shows the error
    	    				// text or reloads the list.
    	    				msg.what = 2;
    	    				msg.setData(data);
    	    				handlerProgressDialog.sendMessage(msg);
    					}
    				};
    				thread.start();
		        }
			})
			.setNegativeButton(R.string.button_no, null)
			.show();
    }

    public void onFailedToReceiveAd(Object arg0)
    {
    }

    public void onPlayFinish()
    {
    }

    public void onReceiveAd(Object arg0)
    {
    }
}

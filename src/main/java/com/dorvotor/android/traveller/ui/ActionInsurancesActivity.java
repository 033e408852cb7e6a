/*
 * Shows the insurances of one action, whose id comes from the launching intent's "ActionId" extra,
 * together with the sum of their premiums. From this screen the user can add an insurance, open
 * one, delete one through a context menu, or read a help dialog. Loading and deleting run on
 * background threads that report to one Handler: message 1 means a load finished and 2 means a
 * delete finished, and each carries an "ErrorText" string that is empty on success. The one
 * progressDialog field is shared by both jobs: loadInsurances returns early while it shows, the
 * handler dismisses it, and onDestroy closes it.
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dorvotor.android.traveller.R;
import com.dorvotor.android.traveller.models.Insurance;
import com.dorvotor.android.traveller.services.InsuranceService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActionInsurancesActivity extends Activity {
	/**
	 * Filled in onCreate; the service uses it to query insurances, and the add button forwards it
	 * to the edit screen.
	 */
	private int actionId = 0;
	private InsuranceService service = null;
	
	private TextView btnAdd = null;
	private TextView btnHelp = null;
	private Dialog helpDialog = null;
	private View helpView = null;
	
	private ListView listInsurance = null;
	/**
	 * Shared by the load and delete jobs; while it is showing, loadInsurances starts no second
	 * load.
	 */
	private ProgressDialog progressDialog = null;
	private Handler handlerProgressDialog = null;

	/**
	 * Rebuilt on each load, one map per insurance: "InsuranceId" identifies the row, and the three
	 * txt* keys are the ones the SimpleAdapter binds to views.
	 */
	private List<Map<String, Object>> maps = null;
	private SimpleAdapter simpleAdapter = null;
	/**
	 * Replaced on each load; row clicks and the context menu read their rows from it by index.
	 */
	private TotalAdapter totalAdapter = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.actioninsurances);
		
		Intent i = getIntent(); 
		// Bundle.getInt returns 0 when the key is missing, so a launch without "ActionId" queries
		// action 0.
		this.actionId = i.getExtras().getInt("ActionId");
		this.service = new InsuranceService(this);
		
		this.btnAdd = (TextView)findViewById(R.id.btnAdd);
		this.btnAdd.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Only ActionId is passed here, which opens the edit screen for a new insurance,
				// whereas row clicks pass InsuranceId instead.
				Bundle b = new Bundle();
				b.putInt("ActionId", actionId);
				
				Intent newInsuranceIntent = new Intent(ActionInsurancesActivity.this, EditInsuranceActivity.class);
				newInsuranceIntent.putExtras(b);
				startActivity(newInsuranceIntent);
			}
		});
		
		this.btnHelp = (TextView)findViewById(R.id.btnHelp);
		this.btnHelp.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				ActionInsurancesActivity.this.helpView = getLayoutInflater().inflate(R.layout.help, null);
				
				final TextView txtHelp = (TextView)ActionInsurancesActivity.this.helpView.findViewById(R.id.txtHelp);
				txtHelp.setText(getString(R.string.help_actioninsurances));
				
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				
				ActionInsurancesActivity.this.helpDialog = new Dialog(ActionInsurancesActivity.this, R.style.helpdialog);
				ActionInsurancesActivity.this.helpDialog.setCanceledOnTouchOutside(true);
				ActionInsurancesActivity.this.helpDialog.setContentView(ActionInsurancesActivity.this.helpView);
				Window win = ActionInsurancesActivity.this.helpDialog.getWindow();
				WindowManager.LayoutParams params = win.getAttributes();
				// The help dialog is sized from the display: a 1080x1920 screen gives a 972x1536
				// dialog.
				params.width = (int) (dm.widthPixels * 0.9); 
				params.height = (int) (dm.heightPixels * 0.8); 
				win.setAttributes(params);
				ActionInsurancesActivity.this.helpDialog.show();
			}
		});
		
		this.listInsurance = (ListView)findViewById(R.id.listInsurance);
		this.listInsurance.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Items that are not a Map, or whose id is not positive, open nothing.
				Object selectedItem = ActionInsurancesActivity.this.totalAdapter.getItem(position);
				
				if(selectedItem instanceof Map){
					// The id was stored as an Integer, so it is parsed back from its string form.
					int insuranceId = Integer.valueOf(((Map<String, Object>)selectedItem).get("InsuranceId").toString());
					
					if(insuranceId > 0){
						Bundle b = new Bundle();
						b.putInt("InsuranceId", insuranceId);
						
						Intent intent = new Intent(ActionInsurancesActivity.this, EditInsuranceActivity.class);
						intent.putExtras(b);
						startActivity(intent);
					}
				}
			}
		});
		
		this.listInsurance.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener(){
			@SuppressWarnings("unchecked")
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				try{
					AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
					// A menuInfo that is not an AdapterContextMenuInfo throws ClassCastException,
					// which is caught below and leaves the menu without items.
					Object selectedItem = ActionInsurancesActivity.this.totalAdapter.getItem((int)adapterMenuInfo.id);
					if(selectedItem instanceof Map){
						Map<String, Object> map = (Map<String, Object>)selectedItem;
						int insuranceId = Integer.valueOf(map.get("InsuranceId").toString());
						if(insuranceId > 0){
							menu.setHeaderTitle(R.string.title_pleasechoose);
							// Item id 0 is the one onContextItemSelected handles as delete.
							menu.add(0, 0, 0, getString(R.string.menu_delete));
						}
					}
				}
				catch(ClassCastException e){
				}				
			}
		});
		
		this.handlerProgressDialog = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// A destroyed screen (rotated or closed while a worker ran) takes no answer.
				if(isDestroyed()){
					return;
				}
	            // What 1 means the load finished. The adapter is attached only when it has rows;
	            // with no rows the list keeps the null adapter that loadInsurances set.
	            if(msg.what == 1){
					if(!ActionInsurancesActivity.this.totalAdapter.isEmpty()){
						ActionInsurancesActivity.this.listInsurance.setAdapter(ActionInsurancesActivity.this.totalAdapter);
					}
					ActionInsurancesActivity.this.progressDialog.dismiss();
					String errorText = msg.getData().getString("ErrorText");
					// A non-empty text is shown in a dialog whose OK button only closes it.
					if(errorText != ""){
						new AlertDialog.Builder(ActionInsurancesActivity.this)
							.setCancelable(true)
							.setMessage(errorText)
							.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							})
							.show();
					}
				}
				else if(msg.what == 2){
					// What 2 means the delete finished. On success the list reloads; on failure
					// the old rows stay and the error is shown.
					ActionInsurancesActivity.this.progressDialog.dismiss();
					String errorText = msg.getData().getString("ErrorText");
					if(errorText != ""){
						new AlertDialog.Builder(ActionInsurancesActivity.this)
							.setCancelable(true)
							.setMessage(errorText)
							.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							})
							.show();
					}
					else{
						loadInsurances();
					}
				}
	            super.handleMessage(msg);
			}
		};
	}
	
	@Override
	protected void onResume() {
		// Runs on every return to the screen, including the return from the edit screen, so added
		// or changed insurances appear.
		loadInsurances();
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		// A worker still running answers no more (see the handler), so its dialog goes with the screen.
		if(this.progressDialog != null && this.progressDialog.isShowing()){
			this.progressDialog.dismiss();
		}
		super.onDestroy();
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public boolean onContextItemSelected(MenuItem item){
		boolean result = false;
		// Case 0 is the delete item that the context menu listener adds.
		switch(item.getItemId()){
			case 0:{
				AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
				Object selectedItem = this.totalAdapter.getItem((int)menuInfo.id);
				if(selectedItem instanceof Map){
					int insuranceId = Integer.valueOf(((Map<String, Object>)selectedItem).get("InsuranceId").toString());
					if(insuranceId > 0){
						deleteInsurance(insuranceId);
					}
				}
				result = true;
				break;
			}
			
			default:{
				result = super.onContextItemSelected(item);
			}
		}
		
		return result;
	}
	
	private void loadInsurances(){
		// A load still running (its dialog showing) answers for this resume too.
		if(this.progressDialog != null && this.progressDialog.isShowing()){
			return;
		}
		// The dialog is indeterminate and can't be cancelled by the user; it stays up until the
		// handler receives message 1.
		this.progressDialog = ProgressDialog.show(this, "", getString(R.string.string_pleasewaitforloadinsurances), true, false);
		
		if(this.totalAdapter != null){
			// The old adapter is detached so the list shows nothing while the new adapter is still
			// empty.
			this.listInsurance.setAdapter(null);
		}
		
		// The total row inflates the listdivider layout (or reuses convertView) and writes the
		// formatted total into txtTotalValue.
		this.totalAdapter = new TotalAdapter(){
			@Override
			protected View getTotalView(String totalValue, View convertView, ViewGroup parent) {
				View view = convertView;
				if(view == null){
					view = getLayoutInflater().inflate(R.layout.listdivider, null);
				}
				TextView txtTotalValue = (TextView)view.findViewById(R.id.txtTotalValue);
				if(txtTotalValue != null){
					txtTotalValue.setText(totalValue);
				}
				
				return view;
			}			
		};
		
		new Thread(){
			@Override
			public void run() {
				if(ActionInsurancesActivity.this.maps != null){
					ActionInsurancesActivity.this.maps.clear();
					ActionInsurancesActivity.this.maps = null;
				}
				ActionInsurancesActivity.this.maps = new ArrayList<Map<String,Object>>();
				
				BigDecimal totalPremium = BigDecimal.ZERO;
				int insuranceId;
				String name;
				String policyNumber;
				String company;
				String tel;
				BigDecimal premium;
				// A null result stands for a failed load, while an empty list just means no
				// insurances, and the two report differently below.
				List<Insurance> insurances = ActionInsurancesActivity.this.service.getActionInsurances(actionId);
				if(insurances != null){
					for(Insurance insurance : insurances){
						insuranceId = insurance.getInsuranceId();
						name = insurance.getName();
						policyNumber = insurance.getPolicyNumber();
						company = insurance.getCompany();
						tel = insurance.getTel();
						premium = insurance.getPremium();
						
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("InsuranceId", insuranceId);
						map.put("txtName", name);
						map.put("txtDescription",
								policyNumber + "," + company + "," + tel);
						// "%.2f" gives two decimals, e.g. a premium of 12.5 shows as "12.50".
						map.put("txtAmount", String.format("%.2f", premium));
						ActionInsurancesActivity.this.maps.add(map);
						
						totalPremium = totalPremium.add(premium);
					}
				}
				
				// The total is attached only when there are rows: premiums 12.50 and 30 give a
				// total of "42.50".
				if(ActionInsurancesActivity.this.maps.size() > 0){
					ActionInsurancesActivity.this.simpleAdapter = new SimpleAdapter(ActionInsurancesActivity.this, 
							ActionInsurancesActivity.this.maps, R.layout.listitem3, 
							new String[] { "txtName", "txtDescription", "txtAmount" },
							new int[] { R.id.txtName, R.id.txtDescription, R.id.txtAmount });
					ActionInsurancesActivity.this.totalAdapter.setTotal(new Total(String.format("%.2f", totalPremium), ActionInsurancesActivity.this.simpleAdapter));
				}
				
				Bundle data = new Bundle();
				// This error text is what the handler shows after a load; an empty string signals
				// success.
				if(insurances == null){
					data.putString("ErrorText", getString(R.string.string_loadinsurancesfailed));
				}
				else
				{
					data.putString("ErrorText", "");
				}
				
				Message msg = new Message();
				msg.what = 1;
				msg.setData(data);
				// The handler was created on the UI thread in onCreate, so the dialog and list
				// work in handleMessage runs there and not on this thread.
				ActionInsurancesActivity.this.handlerProgressDialog.sendMessage(msg);
			}
		}.start();
	}
	
	private void deleteInsurance(final int insuranceId){
		new AlertDialog.Builder(this)
			.setCancelable(true)
			.setMessage(R.string.string_deleteinsuranceconfirm)
			.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The handler dismisses this progress dialog when message 2 arrives.
					ActionInsurancesActivity.this.progressDialog = ProgressDialog.show(
							ActionInsurancesActivity.this, 
							"", 
							getString(R.string.string_pleasewaitfordeleteinsurance), 
							true, 
							false);
					
					new Thread(){
						@Override
						public void run() {
							// The Boolean result is unboxed by the negation below.
							Boolean succeed = ActionInsurancesActivity.this.service.deleteInsurance(insuranceId);
							
							Bundle data = new Bundle();
							if(!succeed){
								data.putString("ErrorText", getString(R.string.string_deleteinsurancefailed));
							}
							else
							{
								data.putString("ErrorText", "");
							}
							
							Message msg = new Message();
							msg.what = 2;
							msg.setData(data);
							// Message 2 tells the handler that a delete finished, and on success
							// it reloads the list.
							ActionInsurancesActivity.this.handlerProgressDialog.sendMessage(msg);
						}
					}.start();
				}
			})
			.setNegativeButton(R.string.button_no, null)
			.show();	
	}
	
	
	public void onFailedToReceiveAd(Object arg0) {
	}

	public void onPlayFinish() {
	}

	public void onReceiveAd(Object arg0) {
	}
}

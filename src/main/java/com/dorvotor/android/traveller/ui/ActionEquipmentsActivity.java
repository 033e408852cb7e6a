/*
 * Lists the equipment of one action, given as the "ActionId" intent extra, with each item's
 * thumbnail, name, brand and model, quantity and amount, plus a row for the total amount. Every
 * resume starts a load on a worker thread that reads the equipment from EquipmentService, builds
 * one row map per item and a fresh TotalAdapter, then posts message 1 to a handler on the main
 * thread, which attaches the adapter and closes the progress dialog. Tapping a row opens
 * EditEquipmentActivity for that EquipmentId, and the add button opens it with the ActionId
 * instead. A long press offers delete, which after confirmation runs on a worker and posts message
 * 2, whose success path reloads the list.
 */
package com.dorvotor.android.traveller.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dorvotor.android.traveller.R;
import com.dorvotor.android.traveller.models.Equipment;
import com.dorvotor.android.traveller.services.EquipmentService;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActionEquipmentsActivity extends Activity {
	/**
	 * Set once in onCreate from the launching intent, then passed to the service for loading and
	 * to the editor for adding.
	 */
	private int actionId = 0;
	
	private EquipmentService service = null;
    
	private TextView btnAdd = null;
	private TextView btnHelp = null;
	private Dialog helpDialog = null;
	private View helpView = null;
	private ListView listEquipment = null;
	
	private ProgressDialog progressDialog = null;
	private Handler handlerProgressDialog = null;
	/**
	 * One map per equipment, keyed by the names the SimpleAdapter binds plus "EquipmentId",
	 * rebuilt by each load's worker.
	 */
	private List<Map<String, Object>> maps = null;
	private SimpleAdapter simpleAdapter = null;
	/**
	 * Replaced on every load; the click, context menu and delete handlers all resolve a row
	 * through it.
	 */
	private TotalAdapter totalAdapter = null;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.actionequipments);
		
		Intent intent = getIntent();
		// Bundle.getInt gives 0 when the key is absent.
		actionId = intent.getExtras().getInt("ActionId");
        
        service = new EquipmentService(this);
		
		btnAdd = (TextView)findViewById(R.id.btnAdd);
		btnAdd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {	
				// 运行装备编辑程序
		    	Bundle b = new Bundle();
		    	b.putInt("ActionId", actionId);
				Intent intent = new Intent(ActionEquipmentsActivity.this, EditEquipmentActivity.class);
				intent.putExtras(b);
				startActivity(intent);    
			}
		});
		
		btnHelp = (TextView)findViewById(R.id.btnHelp);
		btnHelp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The help view and dialog are built anew on each click and sized from the current
				// display, e.g. 1080x1920 pixels gives a 972x1536 dialog.
				helpView = getLayoutInflater().inflate(R.layout.help, null);
		        TextView txtHelp = (TextView)helpView.findViewById(R.id.txtHelp);
		        txtHelp.setText(getString(R.string.help_actionequipments));
		        DisplayMetrics dm = new DisplayMetrics(); 
		        getWindowManager().getDefaultDisplay().getMetrics(dm); 
		        helpDialog = new Dialog(ActionEquipmentsActivity.this, R.style.helpdialog);
		        helpDialog.setCanceledOnTouchOutside(true);
		        helpDialog.setContentView(helpView);
		        Window win = helpDialog.getWindow();
		        WindowManager.LayoutParams params = win.getAttributes();
		        params.width = (int)(dm.widthPixels * 0.9);
		        params.height = (int)(dm.heightPixels * 0.8);
		        win.setAttributes(params);         		        
		        helpDialog.show();
		    }
		});
		
		listEquipment = (ListView)findViewById(R.id.listEquipment);
		listEquipment.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only items that are maps with a positive EquipmentId open the editor; any other
				// item the adapter returns is ignored.
				Object data = totalAdapter.getItem(position);
				if (data instanceof Map) {
					@SuppressWarnings({"unchecked"})
					int equipmentId = Integer.valueOf(((Map<String, Object>)data).get("EquipmentId").toString()).intValue();
					if (equipmentId > 0) {
						// 运行编辑程序
				    	Bundle b = new Bundle();
				    	b.putInt("EquipmentId", equipmentId);
						Intent intent = new Intent(ActionEquipmentsActivity.this, EditEquipmentActivity.class);
						intent.putExtras(b);
						startActivity(intent);    
					}
				}
			}
		});
		listEquipment.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				AdapterView.AdapterContextMenuInfo info = null;
				try {
					// Menu info of another kind gives no menu at all.
					info = (AdapterView.AdapterContextMenuInfo)menuInfo;
				} catch (ClassCastException e) {
					return;
				}
				// Looks the row up by the menu info's id, the same way onContextItemSelected does,
				// so the menu and its action resolve to the same item.
				Object data = totalAdapter.getItem((int)info.id);
				if (data instanceof Map) {
					@SuppressWarnings({"unchecked"})
					Map<String, Object> map = (Map<String, Object>)data;
					int equipmentId = Integer.valueOf(map.get("EquipmentId").toString()).intValue();
					if (equipmentId > 0) {
						menu.setHeaderTitle(R.string.title_pleasechoose);
						// Item id 0 is the one onContextItemSelected treats as delete.
						menu.add(0, 0, 0, getString(R.string.menu_delete));
					}
				}
			}
		});
		
		// Created on the main thread, so the workers' messages run there: what 1 ends a load, what
		// 2 ends a delete.
		handlerProgressDialog = new Handler() {
			public void handleMessage(Message message) {
				// A destroyed screen (rotated or closed while a worker ran) takes no answer.
				if (isDestroyed()) return;
				if (message.what == 1) {
					// set list view data adapter
		            if (!totalAdapter.isEmpty()) {
			            listEquipment.setAdapter(totalAdapter);
		            }
		            // dismiss progress dialog
		            progressDialog.dismiss();
		            String errortext = message.getData().getString("ErrorText");
		            if (errortext != "") {
				    	// alert error result
				    	new AlertDialog.Builder(ActionEquipmentsActivity.this)
				    	.setCancelable(true)
				    	.setMessage(errortext)
				    	.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				    		public void onClick(DialogInterface dialog, int id) {
				    		}
				    	}).show();    		                	
		            }
				} else if (message.what == 2) {
					// The dialog is dismissed before the reload because loadEquipments returns
					// early while a progress dialog is still showing.
					progressDialog.dismiss();
					// check error result
			        String errortext = message.getData().getString("ErrorText");
			        if (errortext != "") {
				    	// alert error result
				    	new AlertDialog.Builder(ActionEquipmentsActivity.this)
				    	.setCancelable(true)
				    	.setMessage(errortext)
				    	.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				    		public void onClick(DialogInterface dialog, int id) {
				    		}
				    	}).show();    		                	
			        } else {
			        	// reload equipments
			        	loadEquipments();
				    }
				}
		        super.handleMessage(message);
			}
		};			
	}
	
    protected void onResume() {
    	// Reloading on every resume makes changes made in the editor appear on return.
    	loadEquipments();
    	super.onResume();
    }
    
    @Override
    protected void onDestroy() {
    	// A worker still running answers no more (see the handler), so its dialog goes with the screen.
    	if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
    	super.onDestroy();
    }
    
	public void onFailedToReceiveAd(Object arg0) {
	}

	public void onPlayFinish() {
	}

	public void onReceiveAd(Object arg0) {
	}    

	public boolean onContextItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    	// Matches the single delete item added in the context menu listener.
    	case 0:
    		AdapterView.AdapterContextMenuInfo contextInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			Object data = totalAdapter.getItem((int)contextInfo.id);
			if (data instanceof Map) {
				@SuppressWarnings({"unchecked"})
				int equipmentId = Integer.valueOf(((Map<String, Object>)data).get("EquipmentId").toString()).intValue();
				// Rows without a positive EquipmentId are not deleted, though the item is still
				// reported as handled.
				if (equipmentId > 0) deleteEquipment(equipmentId);
			}
			return true;
    	}
   	
    	return super.onContextItemSelected(item);
    }
	
	private void loadEquipments() {
		// A load still running (its dialog showing) answers for this resume too.
		if (progressDialog != null && progressDialog.isShowing()) return;
		// The dialog cannot be cancelled (last argument false). Each load creates a new one and
		// stores it in progressDialog, which the handler dismisses.
		progressDialog = ProgressDialog.show(this, "", getString(R.string.string_pleasewaitforloadequipments), true, false);
		// The old adapter is detached before the worker clears maps, which that adapter's
		// SimpleAdapter still reads.
		if (totalAdapter != null) listEquipment.setAdapter(null);
		totalAdapter = new TotalAdapter() {
			// Builds the divider row that shows the total text, reusing convertView when the list
			// hands one back.
			protected View getTotalView(String totalValue, View convertView, ViewGroup parent) {
				View viewTotal = convertView;  
				if (viewTotal == null) viewTotal = getLayoutInflater().inflate(R.layout.listdivider, null);  
			    TextView txtTotalValue = (TextView)viewTotal.findViewById(R.id.txtTotalValue);  
			    if (txtTotalValue != null) txtTotalValue.setText(totalValue);
			    return viewTotal;
			}
		};
		
		new Thread() {
	    	public void run() {
	    		// The previous rows are emptied and replaced on the worker, so each load starts
	    		// from an empty list.
	    		if (maps != null) {
	    			maps.clear();
	    			maps = null;
	    		}
	    		maps = new ArrayList<Map<String, Object>>();
	    		BigDecimal totalAmount = BigDecimal.ZERO;
	    		// A null result marks a failed load, reported below as ErrorText; an empty list
	    		// just gives no rows.
	    		List<Equipment> equipments = service.getActionEquipments(actionId);
	    		if (equipments != null) {	    			
	    		    for (Equipment equipment : equipments) {
	    		    	int equipmentId = equipment.getEquipmentId();
	    		    	Bitmap bitmap = null;
	    		    	try {
	    		    	    if (equipment.getImage() != null && equipment.getImage().length() > 0) {
	    		    	    	if ((new File(equipment.getImage())).exists()) {
	        		    	    	// Reads only the image size first, then picks a sample factor
	        		    	    	// from the smaller of width/60 and height/60, truncated; a
	        		    	    	// 1200x900 photo gives min(20, 15) = 15, so roughly a 80x60
	        		    	    	// thumbnail is decoded.
	        		    	    	BitmapFactory.Options opts = new BitmapFactory.Options();
	        		    	    	opts.inJustDecodeBounds = true;
	        		    			BitmapFactory.decodeFile(equipment.getImage(), opts);
	        		    			float biWidth = opts.outWidth / 60f; 
	        		    			float biHeight = opts.outHeight / 60f;
	        			            int biSize = (int)Math.min(biWidth, biHeight);
	        			            // Images under 60 pixels on a side give 0 here and are decoded
	        			            // at full size.
	        			            if (biSize <= 0) biSize = 1;
	        			            opts.inSampleSize = biSize;
	        			            opts.inJustDecodeBounds = false;
	        		    	    	bitmap = BitmapFactory.decodeFile(equipment.getImage(), opts);
	    		    	    	} else {
	    		    				// A path that does not exist, an empty path, or any exception
	    		    				// while decoding all fall back to the bundled noimage picture.
	    		    				bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.noimage);
	    		    	    	}
	    		    	    } else {
		    		    		bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.noimage);
	    		    	    }
	    		    	} catch (Exception ex) {
		    		    	bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.noimage);
	    		    	}
	    		    	String name = equipment.getName();
	    		    	String specmodel = equipment.getSpecModel();
	    		    	String brand = equipment.getBrand();
    					int quantity = equipment.getQuantity();
    					BigDecimal amount = equipment.getAmount();
    					// Joins brand and model with a comma: brand "B" and model "M1" give
    					// "B,M1", a missing brand gives "M1", a missing model gives "B".
    					String description = brand != null ? brand : "";
    					if (specmodel != null && specmodel.length() > 0) {
    						if (description != null && description.length() > 0) description += ",";
    						description += specmodel;
    					}
    					
    			        Map<String, Object> map = new HashMap<String, Object>();
    			        map.put("EquipmentId", equipmentId);
    			        map.put("imgThumb", bitmap);
    			        map.put("txtName", name);
    			        map.put("txtDescription", description);
    			        map.put("txtQuantity", quantity);
    			        // Shown with two decimals, e.g. 7.5 as "7.50".
    			        map.put("txtAmount", String.format("%.2f", amount));
    			        maps.add(map);
    			        
    			        // 计算总金额
    			        totalAmount = totalAmount.add(amount);
	    		    }	    		    
	    		}
	    		
                // The total row and the SimpleAdapter are only set up when there are rows, so an
                // empty load leaves totalAdapter empty.
                if (maps.size() > 0) {
		        	// set list view adapter
                	simpleAdapter = new SimpleAdapter(ActionEquipmentsActivity.this, maps, R.layout.listitem4, 
		                new String[]{"imgThumb", "txtName", "txtDescription", "txtQuantity", "txtAmount"}, 
		                new int[]{R.id.imgThumb, R.id.txtName, R.id.txtDescription, R.id.txtQuantity, R.id.txtAmount});
		            simpleAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
		            	public boolean setViewValue(View view, Object data, String textRepresentation) {
		            		// Bitmaps are put into ImageViews here; returning false lets
		            		// SimpleAdapter do its own binding for the text fields.
		            		if ((view instanceof ImageView) & (data instanceof Bitmap)) {
		            			ImageView iv = (ImageView) view;
		            			Bitmap bm = (Bitmap) data;
		            			iv.setImageBitmap(bm);
		            			return true;
		            		} else {
		            			return false;
		            		}
		            	}
		            });
		            // The total is the sum of every row's amount, e.g. 12.50 and 7.5 give "20.00".
		            totalAdapter.setTotal(new Total(String.format("%.2f", totalAmount), simpleAdapter));
                }

                // Message 1 is sent after both a failed and a successful load, so the handler
                // closes the progress dialog in either case.
                Bundle data = new Bundle();
        		if (equipments == null) {
        			data.putString("ErrorText", getString(R.string.string_loadequipmentsfailed));
        		} else {
        			data.putString("ErrorText", "");
        		}
		    	Message msg = new Message();
		    	msg.what = 1;
		    	msg.setData(data);
		    	handlerProgressDialog.sendMessage(msg);
	    	}
	    }.start();
	}
	
	private void deleteEquipment(final int equipmentId) {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int which) {  	    		
	    		// A new progress dialog goes into the shared field, which the handler dismisses
	    		// when message 2 arrives.
	    		progressDialog = ProgressDialog.show(ActionEquipmentsActivity.this, "", getString(R.string.string_pleasewaitfordeleteequipment), true, false);
		    	new Thread() {
		    		public void run() {
		    			// False from the service becomes the delete-failed text; the handler shows
		    			// it instead of reloading.
		    			Boolean succeed = service.deleteEquipment(equipmentId);
		    			Bundle data = new Bundle();
		    			if (!succeed) {
		    				data.putString("ErrorText", getString(R.string.string_deleteequipmentfailed));
		    			} else {
			    			data.putString("ErrorText", "");
		    			}
		    			Message msg = new Message();
		    			msg.what = 2;
		    			msg.setData(data);
		    			handlerProgressDialog.sendMessage(msg);
		    		}
		    	}.start();
	    	}
		};
	    		
    	// Nothing is deleted until Yes is pressed; No has no listener and just closes the dialog.
    	new AlertDialog.Builder(this)
		.setCancelable(true)
		.setMessage(R.string.string_deleteequipmentconfirm)
		.setPositiveButton(R.string.button_yes, listener)
		.setNegativeButton(R.string.button_no, null)
		.show();
	}	
}

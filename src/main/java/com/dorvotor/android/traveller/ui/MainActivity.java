/*
 * Shows the list of saved travel actions and handles adding, viewing, deleting and gallery
 * browsing of them, plus help, about, feedback, update check, and backup and restore of the
 * database and its files. Loading, deleting, backing up and restoring each run on a plain worker
 * thread behind the shared progressDialog. When done, each worker posts a Message to
 * handlerProgressDialog with code 1 to 4 and an ErrorText string; the handler dismisses the dialog
 * and reports, or reloads. loadActions runs on every resume and after a delete or restore, and
 * fills maps and simpleAdapter for the handler to attach. List positions index maps, so clicks and
 * context menu choices read ActionId from it.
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
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnCreateContextMenuListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dorvotor.android.traveller.R;
import com.dorvotor.android.traveller.models.Action;
import com.dorvotor.android.traveller.models.Equipment;
import com.dorvotor.android.traveller.models.FineFood;
import com.dorvotor.android.traveller.models.Hotel;
import com.dorvotor.android.traveller.models.Member;
import com.dorvotor.android.traveller.models.ScenicSpot;
import com.dorvotor.android.traveller.models.SpecialtyProduct;
import com.dorvotor.android.traveller.models.Trip;
import com.dorvotor.android.traveller.services.ActionService;
import com.dorvotor.android.traveller.services.EquipmentService;
import com.dorvotor.android.traveller.services.MemberService;
import com.dorvotor.android.traveller.services.TripService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends Activity{
	/**
	 * Built once in onCreate and then called from the loading and delete worker threads as well as
	 * the main thread.
	 */
	private ActionService actionService = null;
	
	private TextView btnAddAction = null;
	private TextView btnHelp = null;
	private ListView listAction = null;
	private TextView txtWelcome = null;
	
	/**
	 * Shared by all four kinds of background work; while it is showing, loadActions treats the
	 * screen as busy and starts no new load.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Created in onCreate on the main thread, so each worker's result message is handled on the UI
	 * thread; codes are 1 load, 2 delete, 3 backup, 4 restore.
	 */
	private Handler handlerProgressDialog = null;
	
	/**
	 * Rebuilt with a newly inflated helpView on every Help click rather than reused.
	 */
	private Dialog helpDialog = null;
	private View helpView = null;
	
	/**
	 * Rebuilt with a newly inflated aboutView each time About is chosen from the options menu.
	 */
	private Dialog aboutDialog = null;
	private View aboutView = null;
	
	/**
	 * One row per action, keyed ActionId, imgThumb, txtName and txtDescription; the loading worker
	 * replaces it, and row index equals list position.
	 */
	private List<Map<String, Object>> maps = null;
	/**
	 * Built by the loading worker over the current maps and attached to listAction only by the
	 * handler, on code 1.
	 */
	private SimpleAdapter simpleAdapter = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        actionService = new ActionService(MainActivity.this);       
    
        btnAddAction = (TextView)findViewById(R.id.btnAddAction);
        btnAddAction.setOnClickListener(new android.view.View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Opens the editor with no ActionId extra.
				Intent intent = new Intent(MainActivity.this,EditActionActivity.class);
				startActivity(intent);
			}
		});
        
        btnHelp = (TextView) findViewById(R.id.btnHelp);
        btnHelp.setOnClickListener(new android.view.View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// Inflated on every click, so each dialog gets a view that belongs to no earlier
				// dialog.
				helpView = getLayoutInflater().inflate(R.layout.help, null);				
				TextView txtHelp = (TextView)helpView.findViewById(R.id.txtHelp);
				txtHelp.setText(getString(R.string.help_main));
				
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);        
				helpDialog = new Dialog(MainActivity.this, R.style.helpdialog);	        
		        helpDialog.setCanceledOnTouchOutside(true);
		        helpDialog.setContentView(helpView);
		        Window win = helpDialog.getWindow();
			    WindowManager.LayoutParams params = 
			        win.getAttributes();   
			    // Sizes the dialog to 90% of screen width and 80% of height; on a 1080 x 1920
			    // display that is 972 x 1536 pixels.
			    params.width = (int)(dm.widthPixels * 0.9);
			    params.height = (int)(dm.heightPixels * 0.8);
			    win.setAttributes(params);
			    helpDialog.show();
			}
		});
        
        listAction = (ListView) findViewById(R.id.listAction);
        listAction.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The tapped position indexes maps directly, and the stored ActionId is passed to
				// the details screen in the extras Bundle.
				int actionId = Integer.valueOf(maps.get(position).get("ActionId").toString()).intValue();        		
				Bundle b = new Bundle();
				b.putInt("ActionId", actionId);
				Intent intent = new Intent(MainActivity.this,ActionDetailsActivity.class);
				intent.putExtras(b);
				startActivity(intent);
			}
		});
        listAction.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {			
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenuInfo menuInfo) {
				menu.setHeaderTitle(R.string.title_pleasechoose);
				// Item ids 0 and 1 are the cases matched in onContextItemSelected.
				menu.add(0, 0, 0, getString(R.string.menu_delete));
				menu.add(0, 1, 0, getString(R.string.menu_gallery));
			}
		});
        
        handlerProgressDialog = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// A destroyed screen (rotated or closed while a worker ran) takes no answer.
				if(isDestroyed()){
					return;
				}
				// Code 1 ends a load: show the welcome text when nothing was found, else show the
				// list and attach the adapter the worker just built.
				if(msg.what == 1){
					if(maps.isEmpty()){
						txtWelcome.setVisibility(View.VISIBLE);
						listAction.setVisibility(View.GONE);
					}else{
						listAction.setVisibility(View.VISIBLE);
						txtWelcome.setVisibility(View.GONE);
						listAction.setAdapter(simpleAdapter);
					}
					// Workers put an empty ErrorText on success and a localized message on
					// failure; the alert shows only that message.
					progressDialog.dismiss();
					String errorText = msg.getData().getString("ErrorText");
					if(errorText != ""){
						new AlertDialog.Builder(MainActivity.this)
						.setCancelable(true)
						.setMessage(errorText)
						.setPositiveButton(R.string.button_ok,new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog,int which) {														
							}								
						})
						.show();
					}
				}else if(msg.what == 2){
					progressDialog.dismiss();
					String errorText = msg.getData().getString("ErrorText");
					if(errorText != ""){
						new AlertDialog.Builder(MainActivity.this)
						.setCancelable(true)
						.setMessage(errorText)
						.setPositiveButton(R.string.button_ok,new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog,int which) {														
							}								
						})
						.show();
					}else{
						loadActions();
					}
				}else if(msg.what == 3){
					progressDialog.dismiss();
					String errorText = msg.getData().getString("ErrorText");
					if(errorText != ""){
						new AlertDialog.Builder(MainActivity.this)
						.setCancelable(true)
						.setMessage(errorText)
						.setPositiveButton(R.string.button_ok,new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog,int which) {														
							}								
						})
						.show();
					}else{
						new AlertDialog.Builder(MainActivity.this)
						.setCancelable(true)
						.setMessage(R.string.string_backupsucceed)
						.setPositiveButton(R.string.button_ok,new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog,int which) {														
							}								
						})
						.show();
					}
				}else if(msg.what == 4){
					progressDialog.dismiss();
					String errorText = msg.getData().getString("ErrorText");
					if(errorText != ""){
						new AlertDialog.Builder(MainActivity.this)
						.setCancelable(true)
						.setMessage(errorText)
						.setPositiveButton(R.string.button_ok,new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog,int which) {														
							}								
						})
						.show();
					}else{
						new AlertDialog.Builder(MainActivity.this)
						.setCancelable(true)
						.setMessage(R.string.string_restoresucceed)
						.setPositiveButton(R.string.button_ok,new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog,int which) {
								loadActions();
							}								
						})
						.show();
					}
				}
				super.handleMessage(msg);
			}        	
        };
                
        // Looked up after the handler is set up; both the handler and onResume use it only after
        // onCreate has returned.
        txtWelcome = (TextView) findViewById(R.id.txtWelcome);        
    }
    
    @Override
    protected void onResume() {
    	TravellerApp app = (TravellerApp)getApplication();
    	// When the application's m_bKeyRight flag is false, the welcome text turns into a red key
    	// error message, shown whenever the list is empty.
    	if(!app.m_bKeyRight){
    		txtWelcome.setText(R.string.string_keyerror);
    		txtWelcome.setTextColor(Color.RED);
    	}

    	// Reloads on every resume, so returning from the editor, details or gallery screens shows
    	// current data.
    	loadActions();
    	
    	super.onResume();
    }
    
    @Override
	protected void onDestroy() {
    	// A worker still running answers no more (see the handler), so its dialog goes with the screen.
    	if(progressDialog != null && progressDialog.isShowing()){
    		progressDialog.dismiss();
    	}
    	TravellerApp app = (TravellerApp)getApplication();
	    // Releases the application-wide mBMapMan and clears the field, so a later destroy does not
	    // release it a second time.
	    if(app.mBMapMan != null){
	    	app.mBMapMan.destroy();
	    	app.mBMapMan = null;
	    }
    	super.onDestroy();
	}
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	switch(item.getItemId()){
    	case 0:{
    		AdapterContextMenuInfo menuInfo = (AdapterContextMenuInfo) item.getMenuInfo();
    		// menuInfo.id is used as an index into maps; SimpleAdapter reports each item's
    		// position as its id, so this is the long-pressed row.
    		int actionId = Integer.valueOf(maps.get((int) menuInfo.id).get("ActionId").toString()).intValue();
    		deleteAction(actionId);
    	}break;
    	case 1:{
    		AdapterContextMenuInfo menuInfo = (AdapterContextMenuInfo) item.getMenuInfo();
    		int actionId = Integer.valueOf(maps.get((int) menuInfo.id).get("ActionId").toString()).intValue();
    		Bundle b = new Bundle();
			b.putInt("ActionId", actionId);
			Intent intent = new Intent(MainActivity.this,ActionGalleryActivity.class);
			intent.putExtras(b);
			// Opens the gallery screen for the chosen action, passing its ActionId the same way a
			// plain click passes it to the details screen.
			startActivity(intent);
    	}break;
    	default:
    		return super.onContextItemSelected(item);
    	}
    	return true;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Ids Menu.FIRST + 1 to + 5 are the cases switched on in onOptionsItemSelected; the third
    	// argument fixes the display order.
    	menu.add(Menu.NONE,Menu.FIRST + 1,1,R.string.menu_backup).setIcon(R.drawable.ic_menu_save);
    	menu.add(Menu.NONE,Menu.FIRST + 2,2,R.string.menu_restore).setIcon(R.drawable.ic_menu_revert);
    	menu.add(Menu.NONE,Menu.FIRST + 3,3,R.string.menu_upgrade).setIcon(R.drawable.ic_menu_preferences);  
    	menu.add(Menu.NONE,Menu.FIRST + 4,4,R.string.menu_feedback).setIcon(R.drawable.ic_menu_start_conversation);
    	menu.add(Menu.NONE,Menu.FIRST + 5,5,R.string.menu_about).setIcon(R.drawable.ic_menu_info_details);
		return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch(item.getItemId()){
    	case Menu.FIRST + 1:{
    		backupDatabase();
    	}break;
    	case Menu.FIRST + 2:{
    		restoreDatabase();
    	}break;
    	case Menu.FIRST + 3:{
    		// Update checking is handed off wholly to UpdateManager.
    		UpdateManager manager = new UpdateManager(this);
    		manager.checkUpdate();
    	}break;
    	case Menu.FIRST + 4:{
    		Uri smsUri=Uri.parse("tel:15550000000");
    		// Builds a view intent carrying the address and a prefilled feedback text as extras,
    		// with the mms-sms type.
    		Intent sendIntent=new Intent(Intent.ACTION_VIEW,smsUri);
    		sendIntent.putExtra("address", "15550000000");
    		sendIntent.putExtra("sms_body", getString(R.string.string_feedback));
    		sendIntent.setType("vnd.android-dir/mms-sms");
    		startActivity(sendIntent);    		
    	}break;
    	case Menu.FIRST + 5:{
    		aboutView = getLayoutInflater().inflate(R.layout.about, null);
    		
    		TextView txtVersion = (TextView) aboutView.findViewById(R.id.txtVersion);
    		try{    			
    			// Shows the installed versionName; any failure to read the package info leaves the
    			// field blank.
    			txtVersion.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
			}catch(Exception e){
				txtVersion.setText("");
			} 	
    		
    		DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);        
			aboutDialog = new Dialog(MainActivity.this, R.style.aboutdialog);	        
			aboutDialog.setCanceledOnTouchOutside(true);
			aboutDialog.setContentView(aboutView);
	        Window win = aboutDialog.getWindow();
		    WindowManager.LayoutParams params = 
		        win.getAttributes();   
		    params.width = (int)(dm.widthPixels * 0.9);
		    params.height = (int)(dm.heightPixels * 0.8);
		    win.setAttributes(params);
		    aboutDialog.show();    		
    	}break;
    	}
		return false;
    }
    
    private void loadActions(){
    	// A load still running (its dialog showing) answers for this resume too.
    	if(progressDialog != null && progressDialog.isShowing()){
    		return;
    	}
    	// Non-cancelable indeterminate dialog; it stays up until the handler receives code 1.
    	progressDialog = ProgressDialog.show(MainActivity.this, "", getString(R.string.string_pleasewaitforloadactions), true, false);
    	// Detaches the old adapter before the worker clears and replaces maps, so the list is not
    	// left drawing from rows being emptied.
    	if(simpleAdapter != null){
    		listAction.setAdapter(null);
    	}
    	
    	new Thread(){					
			public void run(){
				// Runs on the worker thread: the previous rows are cleared and a new list is
				// built, so rows from an earlier load never mix in.
				if(maps != null){
					maps.clear();
					maps = null;
				}
				
				maps = new ArrayList<Map<String,Object>>();
				// A null result is treated as a load failure; an empty list is a normal result
				// that shows the welcome text.
				List<Action> actions = actionService.getActions();
				if(actions != null){
					Map<String,Object> map = null;
					
					for(Action action:actions){
						map = new HashMap<String,Object>();
						map.put("ActionId", action.getActionId());
						Bitmap bitmap = null;
				    	try{
					    	if(action.getImage() != null && action.getImage().length() > 0){
					    		File file = new File(action.getImage());
					    		if(file.exists()){
					    			// First pass decodes bounds only: outWidth and outHeight are
					    			// filled and no pixels are loaded, so a large photo costs no
					    			// memory here.
					    			BitmapFactory.Options options = new BitmapFactory.Options(); 
									options.inJustDecodeBounds = true;   								   
									bitmap = BitmapFactory.decodeFile(action.getImage(), options);   								
									int ow = options.outWidth;   
									int oh = options.outHeight;   								
									// Sample size keeps the smaller side near 60 px; a 1200 x 900
									// image gives 20 and 15, so bi is 15 and the decoded thumbnail
									// is far smaller.
									int biWidth = (int)((float)ow / 60.0f);   
									int biHeight = (int)((float)oh / 60.0f);   							   
									int bi = Math.min(biWidth, biHeight);   
									// Images under 60 px on either side give 0, which becomes 1,
									// meaning decode at full size.
									if(bi <= 0){   
										bi = 1;   
									}
									// Second pass decodes real pixels at the reduced size into the
									// bitmap stored for the row.
									options.inSampleSize = bi;   
									options.inJustDecodeBounds = false;							   
									bitmap = BitmapFactory.decodeFile(action.getImage(), options);
				    			}
				    			else{
				    				// A set path with no file behind it falls back to the bundled
				    				// noimage picture, as does an empty path or any decode
				    				// exception below.
				    				bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.noimage);
				    			}
					    	}
					    	else{
					    		bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.noimage);
					    	}
				    	}catch(Exception e){
				    		bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.noimage);
				    	}
				    	// Stored as a Bitmap object rather than text; the ViewBinder below is what
				    	// lets SimpleAdapter put it into an ImageView.
				    	map.put("imgThumb", bitmap);
						map.put("txtName", action.getName());
						map.put("txtDescription", action.getDescription());
						maps.add(map);
					}
				}   					
				
				// Maps the three row keys to the three views of listitem2 in the same order;
				// ActionId is kept in the row but not displayed.
				simpleAdapter = new SimpleAdapter(MainActivity.this, maps, R.layout.listitem2, 
		                    new String[]{"imgThumb","txtName","txtDescription"}, 
		                    new int[]{R.id.imgThumb,R.id.txtName,R.id.txtDescription});
				simpleAdapter.setViewBinder(new SimpleAdapter.ViewBinder() { 
					      public boolean setViewValue(View view, Object data, String textRepresentation) { 
					       boolean bool = false; 
					       // Handles only Bitmap values in ImageViews; returning false for every
					       // other pair leaves SimpleAdapter's default text binding to fill the
					       // name and description.
					       if (view instanceof ImageView && data instanceof Bitmap) { 
					        ImageView iv = (ImageView) view; 
					        iv.setImageBitmap((Bitmap) data); 
					        bool = true; 
					       } 
					       return bool; 
					      } 
					     }); 
				
				Bundle data = new Bundle();
	    		
	    		// Failure is signalled only through ErrorText; maps is still empty and set, so the
	    		// handler can show the welcome text.
	    		if(actions == null){
	    			data.putString("ErrorText",getString(R.string.string_loadactionsfailed));
	    		}
	    		else{
	    			data.putString("ErrorText","");
	    		}
	    			    		
	    		Message msg = new Message();
	    		msg.what = 1;
	    		msg.setData(data);
	    		// Sent through the handler so the adapter is attached and the dialog dismissed on
	    		// the UI thread, not on this worker.
	    		handlerProgressDialog.sendMessage(msg);
			}
		}.start();
    }
    
	/**
	 * Asks for confirmation, then on a worker gathers every image path tied to the action, deletes
	 * the action through ActionService, and removes those files only if that succeeded.
	 */
	private void deleteAction(final int actionId){		
		new AlertDialog.Builder(this)
		.setCancelable(true)
		.setMessage(R.string.string_deleteactionconfirm)
		.setPositiveButton(R.string.button_yes,new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog,int which) {
				// Shown before the worker starts so loadActions sees the screen busy until code 2
				// arrives.
				progressDialog = ProgressDialog.show(MainActivity.this, "", getString(R.string.string_pleasewaitfordeleteaction), true, false);
				new Thread(){					
					public void run(){
						// Paths are gathered first, while the records that name them can still be
						// queried.
						List<String> images = new ArrayList<String>();
						
						String image = "";	
						
						// Images come from the action itself, its members and equipment, and per
						// trip its scenic spots, fine foods, specialty products, hotels and diary.
						Action action = actionService.getAction(actionId);
						if(action != null && (image = action.getImage()) != null && image.length() > 0){
							images.add(image);
						}
						
						MemberService memberService = new MemberService(MainActivity.this);
						List<Member> members = memberService.getActionMembers(actionId);
						for(Member member:members){
							if((image = member.getImage()) != null && image.length() > 0){
								images.add(image);
							}
						}

						EquipmentService equipmentService = new EquipmentService(MainActivity.this);
						List<Equipment> equipments = equipmentService.getActionEquipments(actionId);
						for(Equipment equipment:equipments){
							if((image = equipment.getImage()) != null && image.length() > 0){
								images.add(image);
							}
						}

						TripService tripService = new TripService(MainActivity.this);
						List<Trip> trips = tripService.getActionTrips(actionId);
						for(Trip trip:trips){
							int tripId = trip.getTripId();
							
							List<ScenicSpot> scenicSpots = tripService.getTripScenicSpots(tripId);
							for(ScenicSpot scenicSpot:scenicSpots){
								if((image = scenicSpot.getImage()) != null && image.length() > 0){
									images.add(image);
								}
							}
							
							List<FineFood> fineFoods = tripService.getTripFineFoods(tripId);
							for(FineFood fineFood:fineFoods){
								if((image = fineFood.getImage()) != null && image.length() > 0){
									images.add(image);
								}
							}

							List<SpecialtyProduct> specialtyProducts = tripService.getTripSpecialtyProducts(tripId);
							for(SpecialtyProduct specialtyProduct:specialtyProducts){
								if((image = specialtyProduct.getImage()) != null && image.length() > 0){
									images.add(image);
								}
							}

							List<Hotel> hotels = tripService.getTripHotels(tripId);
							for(Hotel hotel:hotels){
								if((image = hotel.getImage()) != null && image.length() > 0){
									images.add(image);
								}
							}

							// diary text embeds images as [img:path]
							String diary = trip.getDiary();
							// Scans the diary one character at a time; on each opening bracket an
							// inner loop looks for the closing one.
							for(int i=0;i<diary.length();i++){
								String str = diary.substring(i, i+1);
								if(str.compareTo("[") == 0){
									for(int j=i+1;j<diary.length();j++){
										String str2 = diary.substring(j, j+1);
										// A second opening bracket before any closing one restarts
										// the token from there, so in "[a [img:x]" only "img:x" is
										// read.
										if(str2.compareTo("[") == 0){
											i = j;
											continue;
										}
										else if (str2.compareTo("]") == 0){
											// Text between the brackets, e.g.
											// "img:/sdcard/T/a.jpg", splits on colons into exactly
											// "img" and the path; any other colon count is
											// skipped.
											String img = diary.substring(i+1,j);
											String[] values = img.split(":");
											if(values != null && values.length == 2 && values[0].compareTo("img") == 0){
												String path = values[1];
												Boolean isExists = true;
												// A path whose file is missing is rebased onto the
												// current external storage root if it contains
												// "sdcard/"; otherwise it is dropped.
												if(!new File(path).exists()){
													int pos = path.indexOf("sdcard" + File.separator);
													if(pos >= 0){
														if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
															// pos + 7 skips the seven characters of "sdcard/";
															// "/mnt/sdcard/T/a.jpg" has pos 5, keeps "T/a.jpg",
															// and appends it to the external storage directory.
															path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + path.substring(pos+7, path.length());
															if(!new File(path).exists()){
																isExists = false;
															}
														}
														else{
															isExists = false;
														}
													}
													else{
														isExists = false;
													}
												}
												if(isExists){
													images.add(path);
												}
											}
											// Outer scanning resumes at the closing bracket, and
											// the check below stops the scan when that bracket is
											// the diary's last character.
											i = j;
											break;
										}
									}
									if(i >= (diary.length() -1)){
										break;
									}
								}
							}
						}
						
						// Files are removed only after the database delete succeeds, so a failed
						// delete leaves every image in place.
						Boolean succeed = actionService.deleteAction(actionId);
						if(succeed){
							for(int i=0;i<images.size();i++){
								// Each file is tried on its own and errors are ignored, so one
								// failure does not stop the remaining deletions.
								try{										
									File file = new File(images.get(i));
									if(file.exists()){
						   						file.delete();
						   			    	}
								}catch(Exception e){									
								}
							}    					
						}   					
						
						Bundle data = new Bundle();
			    		
			    		if(!succeed){
			    			data.putString("ErrorText",getString(R.string.string_deleteactionfailed));
			    		}
			    		else{
			    			data.putString("ErrorText","");
			    		}
			    		
			    		Message msg = new Message();
			    		msg.what = 2;
			    		msg.setData(data);
			    		
			    		handlerProgressDialog.sendMessage(msg);						
					}
				}.start();
			}			
		})
		.setNegativeButton(R.string.button_no, null)
		.show();
	}
    
    /**
     * After confirmation, copies the database file and the contents of the Traveller/.Files folder
     * on external storage into Traveller/Backup, reporting with code 3.
     */
    private void backupDatabase(){
 		new AlertDialog.Builder(this)
		.setCancelable(true)
		.setMessage(R.string.string_backupconfirm)
		.setPositiveButton(R.string.button_yes,new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog,int which) {
				progressDialog = ProgressDialog.show(MainActivity.this, "", getString(R.string.string_pleasewaitforbackup), true, false);
				new Thread(){					
					public void run(){
						String errorText = "";
						
						try{
							// With no mounted external storage nothing is copied and ErrorText
							// names the missing storage.
							if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
								File file = getDatabasePath("traveller.s3db");
							
								String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Traveller" + File.separator + "Backup";							
								File dir = new File(dirPath);
								
								if(!dir.exists()){
									dir.mkdirs();
								}
								
								File targetFile = new File(dirPath + File.separator + "traveller.s3db");
								// Any earlier backup copy is deleted first, so the new copy
								// replaces it fully.
								if(targetFile.exists()){
									targetFile.delete();
								}
								
								try(InputStream inputStream = new FileInputStream(file);
									OutputStream outputStream = new FileOutputStream(targetFile)){
									// Copies in 1 KB blocks until read returns -1 at end of file;
									// try-with-resources closes both streams even when a copy
									// throws.
									byte[] bt = new byte[1024];								
									int c;								
									while((c = inputStream.read(bt)) > 0)									
									{										
										outputStream.write(bt,0,c);								
									}								
								}
								
								// Inside this branch storage is mounted, so the source is the
								// external Traveller/.Files folder rather than the internal files
								// directory.
								String dirPath2 = getFilesDir().getAbsolutePath();
			 					if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
			 						dirPath2 = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Traveller" + File.separator + ".Files";
			 					}
			 					
			 					File dir2 = new File(dirPath2);
			 					if(dir2.exists()){
			 						String targetDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Traveller" + File.separator + "Backup" + File.separator + ".Files";							
									File targetDir = new File(targetDirPath);
									
									if(!targetDir.exists()){
										targetDir.mkdirs();
									}
									else{
										// An existing backup .Files folder is emptied first, so
										// files removed since the last backup do not linger in it.
										File[] files = targetDir.listFiles();
										for(File temp:files){
											temp.delete();
										}
									}
			 						
			 						File[] files = dir2.listFiles();
			 						// Each file is copied under the same name into the backup
			 						// .Files folder, with the same block copy as the database.
			 						for(File f:files){
			 							File f2 = new File(targetDirPath + File.separator + f.getName());
			 							try(InputStream inputStream2 = new FileInputStream(f);
			 								OutputStream outputStream2 = new FileOutputStream(f2)){
											byte[] bt2 = new byte[1024];								
											int c2;								
											while((c2 = inputStream2.read(bt2)) > 0)									
											{										
												outputStream2.write(bt2,0,c2);								
											}								
			 							}
			 						}
			 					}					
							}
							else{
								errorText = getString(R.string.string_notfoundexternalstorage);
							}
						}catch(Exception e){
							// Any exception in the steps above replaces ErrorText with a single
							// generic failure message.
							errorText = getString(R.string.string_backupfailed);
						}
						
						Bundle data = new Bundle();
			    		data.putString("ErrorText", errorText);
			    		
			    		Message msg = new Message();
			    		msg.what = 3;
			    		msg.setData(data);
			    		
			    		handlerProgressDialog.sendMessage(msg);						
					}
				}.start();
			}			
		})
		.setNegativeButton(R.string.button_no, null)
		.show();
	}
   
    /**
     * Mirror of backupDatabase: after confirmation, copies the backed-up database over the app's
     * database, then the backed-up files into Traveller/.Files, reporting with code 4.
     */
    private void restoreDatabase(){
		new AlertDialog.Builder(this)
		.setCancelable(true)
		.setMessage(R.string.string_restoreconfirm)
		.setPositiveButton(R.string.button_yes,new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog,int which) {
				progressDialog = ProgressDialog.show(MainActivity.this, "", getString(R.string.string_pleasewaitforrestore), true, false);
				new Thread(){					
					public void run(){
						String errorText = "";
						
						try{
							if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
								String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Traveller" + File.separator + "Backup" + File.separator + "traveller.s3db";								
								File file = new File(dirPath);								
								// A missing backup file sets ErrorText and skips both the database
								// copy and the file copy.
								if(!file.exists()){									
									errorText = getString(R.string.string_notfoundbackup);								
								}								
								else{									
									// The current database file is deleted before the copy, so the
									// restored file replaces it entirely.
									File targetFile = getDatabasePath("traveller.s3db");									
									if(targetFile.exists()){										
										targetFile.delete();									
									}									
									try(InputStream inputStream = new FileInputStream(file);
										OutputStream outputStream = new FileOutputStream(targetFile)){
										byte[] bt = new byte[1024];									
										int c;									
										while((c = inputStream.read(bt)) > 0)									
										{										
											outputStream.write(bt,0,c);									
										}									
									}
								}
								
								// Files are restored only after the database copy finished without
								// error.
								if(errorText.length() == 0){
									String dirPath2 = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Traveller" + File.separator + "Backup" + File.separator + ".Files";								
									File file2 = new File(dirPath2);								
									if(file2.exists()){
										String dirPath3 = getFilesDir().getAbsolutePath();
				 					    if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
				 						    dirPath3 = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Traveller" + File.separator + ".Files";
				 					    }
				 					    File dir3 = new File(dirPath3);									
				 					    if(!dir3.exists()){
				 						    dir3.mkdirs();
				 					    }
				 					    else{
				 						    // The local files folder is emptied before copying, so
				 						    // it ends up holding only what was in the backup.
				 						    for(File f:dir3.listFiles()){
				 							    f.delete();
				 						    }
				 					    }
				 					
				 					    File[] files = file2.listFiles();
				 						for(File f:files){
				 							File f2 = new File(dirPath3 + File.separator + f.getName());
				 							try(InputStream inputStream2 = new FileInputStream(f);
				 								OutputStream outputStream2 = new FileOutputStream(f2)){
												byte[] bt2 = new byte[1024];								
												int c2;								
												while((c2 = inputStream2.read(bt2)) > 0)									
												{										
													outputStream2.write(bt2,0,c2);								
												}								
				 							}
				 						}
									}
								}								
							}
							else{
								errorText = getString(R.string.string_notfoundexternalstorage);
							}
						}catch(Exception e){
							// Any exception, including one partway through copying, yields the
							// generic restore failure message.
							errorText = getString(R.string.string_restorefailed);
						}
						
						Bundle data = new Bundle();
			    		data.putString("ErrorText", errorText);
			    		
			    		Message msg = new Message();
			    		msg.what = 4;
			    		msg.setData(data);
			    		
			    		handlerProgressDialog.sendMessage(msg);						
					}
				}.start();
			}			
		})
		.setNegativeButton(R.string.button_no, null)
		.show();
	}
    
    /**
     * Empty public callbacks; calling any of these three has no effect in this class.
     */
    public void onFailedToReceiveAd(Object arg0) {
    }
    
    public void onPlayFinish() {
    }
    
    public void onReceiveAd(Object arg0) {
    }
}

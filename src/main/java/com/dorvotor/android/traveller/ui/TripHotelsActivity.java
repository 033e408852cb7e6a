/*
 * Shows the hotels of one trip as a list of thumbnail, name and price-and-phone rows, and lets the
 * user add, open, copy, paste, delete or call a hotel. Loading, deleting and pasting each open a
 * progress dialog, then run on a background thread that posts a Message to handlerProgressDialog
 * with what set to 1, 2 or 3 and an ErrorText string. The handler runs on the main thread,
 * dismisses the dialog, shows any error and, after a delete or paste, reloads the list. Copy and
 * paste share a hotel id stored on the TravellerApp application object, so a hotel copied here can
 * be pasted into any trip.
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.SimpleAdapter.ViewBinder;
import android.widget.TextView;

import com.dorvotor.android.traveller.R;
import com.dorvotor.android.traveller.models.Hotel;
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
import java.util.UUID;

public class TripHotelsActivity extends Activity {
	/**
	 * Read from the launching intent and passed on to new hotels and to pasted copies, so they
	 * belong to the trip shown here.
	 */
	private int actionId = 0;
	private int tripId = 0;
	private TripService service = null;
	private RelativeLayout layoutTitle = null;
	private TextView btnAdd = null;
	private TextView btnMore = null;
	/**
	 * Built again on every tap of btnMore, with a freshly inflated bubbleView.
	 */
	private Dialog bubbleDialog = null;
	private View bubbleView = null;
	private Dialog helpDialog = null;
	private View helpView = null;
	private ListView listHotel = null;
	/**
	 * Shared by load, delete and paste: each assigns a new dialog, and the handler dismisses
	 * whichever one was assigned last.
	 */
	private ProgressDialog progressDialog = null;
	private Handler handlerProgressDialog = null;
	/**
	 * Row data for the list, one map per hotel with keys HotelId, imgThumb, txtName,
	 * txtDescription and Tel; loadHotels replaces it on each load.
	 */
	private List<Map<String, Object>> maps = null;
	private SimpleAdapter simpleAdapter = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.triphotels);
		
		layoutTitle = (RelativeLayout)findViewById(R.id.relativeLayout1);
		
		Intent intent = this.getIntent();
		Bundle b = intent.getExtras();
		// getInt returns 0 for a key the extras do not hold.
		this.actionId = b.getInt("ActionId");
		this.tripId = b.getInt("TripId");
		
		service = new TripService(this);
		 
		btnAdd = (TextView)findViewById(R.id.btnAdd);
		btnAdd.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				// A new hotel gets ActionId and TripId but no HotelId, while a row click passes
				// only HotelId; EditHotelActivity is opened in both cases.
				Bundle b = new Bundle();
  			  	b.putInt("ActionId", actionId);
  			  	b.putInt("TripId", tripId);
				
				Intent intent = new Intent(TripHotelsActivity.this, EditHotelActivity.class);
				intent.putExtras(b);
				
				startActivity(intent);
				
		}});
		
		btnMore = (TextView)findViewById(R.id.btnMore);
		btnMore.setOnClickListener(new OnClickListener(){
			public void onClick(View v){	
				bubbleView = getLayoutInflater().inflate(R.layout.triphotelsbubblemenu, null);
				
				TextView btnPaste = (TextView)bubbleView.findViewById(R.id.btnPaste);
				btnPaste.setOnClickListener(new OnClickListener(){
					public void onClick(View v){	
						// The bubble menu is closed before the paste work starts, so only the
						// progress dialog stays on screen.
						bubbleDialog.cancel();
						
						TravellerApp app = (TravellerApp)getApplication();
						// The id is set by the Copy item of the context menu; 0 means nothing was
						// copied, so a paste with 0 does nothing.
						final int hotelId = app.getCopyHotelId();
						if (hotelId>0){
							progressDialog = ProgressDialog.show(TripHotelsActivity.this,"",getString(R.string.string_pleasewaitforpastehotel), true, false);
							
							Thread t = new Thread(){
								  public void run(){
									 Hotel hotel = service.getHotel(hotelId);
									 
									 // The image file is duplicated under a new name rather than
									 // shared, so the pasted hotel has its own file.
									 String source = hotel.getImage();
									 if (source!=null && source.length()>0){
										 try{
											 // The extension runs from the last dot, so
											 // "/a/room.jpg" gives ".jpg"; a path with no dot
											 // makes substring(-1) throw, which the catch below
											 // turns into an empty image.
											 String ext = source.substring(source.lastIndexOf("."));
											 String path = getFilesDir().getAbsolutePath();
											 String state = Environment.getExternalStorageState();
											 // External storage is used when it is mounted;
											 // otherwise the file goes to the app's internal files
											 // directory.
											 if(Environment.MEDIA_MOUNTED.equals(state)) {						
												 path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator +  "Traveller" + File.separator + ".Files";
											 }									   
										 
											 File file = new File(path);
											 if (!file.exists()){
												file.mkdirs();							
											 }
											 // A random UUID file name keeps copies of the same
											 // image from overwriting each other.
											 String dest = path + File.separator + UUID.randomUUID().toString() + ext;
											 try (InputStream is = new FileInputStream(source); OutputStream os = new FileOutputStream(dest)) {
												 byte[] bt = new byte[1024];
												 int c = 0;
												 // Copies in 1024-byte chunks until read returns -1
												 // at end of file.
												 while((c=is.read(bt))>0){
													 os.write(bt,0,c);
												 }
											 }
											 
											 hotel.setImage(dest);
										 }catch(Exception e){									 
											 // Any failure while copying leaves the pasted hotel
											 // without an image instead of stopping the paste.
											 hotel.setImage("");
										 }
									 }

									 hotel.setActionId(actionId);
									 hotel.setTripId(tripId);					
									 Boolean succeed = service.insertHotel(hotel);
									 
									 // Cleared whether or not the insert succeeded, so each copy
									 // can be pasted only once.
									 app.setCopyHotelId(0);								 
									 
										Bundle data = new Bundle();
										if(succeed==false){
											data.putString("ErrorText", getString(R.string.string_pastehotelfailed));
										}else{
											data.putString("ErrorText", "");								
										}
										Message msg = new Message();
										// Code 3 tells the handler this is a paste result; an
										// empty ErrorText makes it reload the list.
										msg.what = 3;
										msg.setData(data);
										handlerProgressDialog.sendMessage(msg);								  
								  }
							};
							t.start();
						}
					}
				});
				
				TextView btnHelp = (TextView)bubbleView.findViewById(R.id.btnHelp);
				btnHelp.setOnClickListener(new OnClickListener(){
					public void onClick(View v){	
						bubbleDialog.cancel();
						
						helpView = getLayoutInflater().inflate(R.layout.help, null);						
						TextView txtHelp = (TextView)helpView.findViewById(R.id.txtHelp);
						txtHelp.setText(getString(R.string.help_triphotels));
						
						DisplayMetrics dm = new DisplayMetrics();
					    getWindowManager().getDefaultDisplay().getMetrics(dm);
					    			    
						// Sized from the screen metrics, for example a 1080x1920 screen gives a
						// 972x1536 help dialog.
						helpDialog = new Dialog(TripHotelsActivity.this, R.style.helpdialog);					
						helpDialog.setCanceledOnTouchOutside(true);
						helpDialog.setContentView(helpView);
						
						Window win = helpDialog.getWindow();			
						WindowManager.LayoutParams params = win.getAttributes();
						params.width = (int)(dm.widthPixels * 0.9);
						params.height = (int)(dm.heightPixels * 0.8);	
						win.setAttributes(params);
						helpDialog.show();																																											
				}});				
				
				DisplayMetrics dm = new DisplayMetrics();
			    getWindowManager().getDefaultDisplay().getMetrics(dm);
			    			    
				bubbleDialog = new Dialog(TripHotelsActivity.this, R.style.bubbledialog);				
				bubbleDialog.setCanceledOnTouchOutside(true);
				bubbleDialog.setContentView(bubbleView);
				
				Window win = bubbleDialog.getWindow();			
				WindowManager.LayoutParams params = win.getAttributes();
				// Anchored to the top-right corner, 13dp in from the right edge and pushed down by
				// the title bar's height so it opens just below it.
				params.x = Utils.dip2px(TripHotelsActivity.this, 13);
				params.y = layoutTitle.getHeight();
				win.setAttributes(params);
				win.setGravity(Gravity.TOP | Gravity.RIGHT);
				
				bubbleDialog.show();																																											
		}});
		
		listHotel = (ListView)findViewById(R.id.listHotel);
		listHotel.setOnItemClickListener(new OnItemClickListener(){
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {				
				// The clicked row position indexes maps, which holds the hotel id for that row.
				int hotelId = Integer.valueOf(maps.get(arg2).get("HotelId").toString());
  			  	
				Bundle b = new Bundle();
  			  	b.putInt("HotelId", hotelId);
  			  				
				Intent intent = new Intent(TripHotelsActivity.this, EditHotelActivity.class);
				intent.putExtras(b);
				
				startActivity(intent);
			}});
		listHotel.setOnCreateContextMenuListener(new OnCreateContextMenuListener(){
			public void onCreateContextMenu(ContextMenu menu, View v,ContextMenuInfo menuInfo) {								 	
				 menu.setHeaderTitle(R.string.title_pleasechoose);
				 // Item ids 0, 1 and 2 are the cases matched in onContextItemSelected.
				 menu.add(0, 0, 0, getString(R.string.menu_copy));
				 menu.add(0, 1, 0, getString(R.string.menu_delete));
				 menu.add(0, 2, 0, getString(R.string.menu_call));
			}});	
		
		// Created in onCreate on the main thread, so handleMessage runs there and can touch views
		// and dialogs that the worker threads must not.
		handlerProgressDialog = new Handler() {
		     public void handleMessage(Message msg) {
		    	 if (msg.what == 1) {
		    		 // loadHotels has already detached the old adapter, so an empty result leaves
		    		 // the list with no adapter and no rows.
		    		 if (!maps.isEmpty()){
						 listHotel.setAdapter(simpleAdapter); 
		    		 }
		    		 	
		    		 progressDialog.dismiss();	
		    		 
		    		 String errorText = msg.getData().getString("ErrorText");
		    		 if (errorText != ""){
		    			new AlertDialog.Builder(TripHotelsActivity.this).setCancelable(true).setMessage(errorText).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {}}).show();	
		    		 }
		    	 }else if(msg.what==2){
		    		 progressDialog.dismiss();	
		    		 
		    		 String errorText = msg.getData().getString("ErrorText");
		    		 if (errorText != ""){
		    			new AlertDialog.Builder(TripHotelsActivity.this).setCancelable(true).setMessage(errorText).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {}}).show();	
		    		 }else{
		    			 loadHotels();
		    		 }
		    	 }else if(msg.what==3){
		    		 progressDialog.dismiss();	
		    		 
		    		 String errorText = msg.getData().getString("ErrorText");
		    		 if (errorText != ""){
		    			new AlertDialog.Builder(TripHotelsActivity.this).setCancelable(true).setMessage(errorText).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {}}).show();	
		    		 }else{
		    			 loadHotels();
		    		 }
		    	 }
		    	 
		    	 super.handleMessage(msg);
		     }
		};
	}

	/**
	 * Reloads each time the activity returns to the front, so changes made in EditHotelActivity
	 * show up.
	 */
	protected void onResume(){
		 loadHotels();
		 
		 super.onResume();
	}
	 
	public boolean onContextItemSelected(MenuItem item){
		boolean ret = true;
		
		switch(item.getItemId()){
	  	  case 0:
	  		  {	  			  
	  			AdapterView.AdapterContextMenuInfo info =(AdapterView.AdapterContextMenuInfo)item.getMenuInfo();	
	  			// The menu info id is used as the index into maps to find the pressed row's hotel.
	  			final int hotelId = Integer.valueOf(maps.get((int) info.id).get("HotelId").toString());
	  			
	  			TravellerApp app = (TravellerApp)getApplication();
	  			app.setCopyHotelId(hotelId);
	  		  }
	  			break;
	  	  case 1:
	  		  {
	  			AdapterView.AdapterContextMenuInfo info =(AdapterView.AdapterContextMenuInfo)item.getMenuInfo();	
	  			final int hotelId = Integer.valueOf(maps.get((int) info.id).get("HotelId").toString());
	  			deleteHotel(hotelId);	
	  		  }
	  			break;
	  	  case 2:
	  		  {
	  			AdapterView.AdapterContextMenuInfo info =(AdapterView.AdapterContextMenuInfo)item.getMenuInfo();	
	  			String tel = maps.get((int) info.id).get("Tel").toString();
	  			// ACTION_CALL is started only when the row has a non-empty phone number.
	  			if (tel!=null && tel.length()>0){
		  			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel));
					startActivity(intent);
	  			}
	  		  }
	  			break;
	  	  default:
	  		  ret = super.onContextItemSelected(item);
	  		  break;
	    }
	    
	    return ret;
	}
	 
	private void loadHotels(){
		// Indeterminate and not cancelable, so the user waits until the handler dismisses it.
		progressDialog = ProgressDialog.show(this,"",getString(R.string.string_pleasewaitforloadhotels), true, false);
		
		if (simpleAdapter!=null){
			// The adapter is detached before maps is replaced, so the list does not show rows from
			// data being rebuilt.
			listHotel.setAdapter(null);
		}
		
		Thread t = new Thread(){
			  public void run(){
				  if (maps!=null){
					  maps.clear();
					  maps = null;
				  }
				  maps = new ArrayList<Map<String, Object>>();  
				  
				  List<Hotel> hotels = service.getTripHotels(tripId);
				  if (hotels!=null){
					  for(Hotel hotel : hotels){	  				
						  int hotelId = hotel.getHotelId();
						  
				 	      Bitmap bitmap;	  
			              try
			              {
			            	  if (hotel.getImage()!=null && hotel.getImage().length()>0){
			            		  File file = new File(hotel.getImage());
			            		  if (file.exists()){
			            			  // Read the image size first to pick a sample size for a small thumbnail
			            			  BitmapFactory.Options options = new BitmapFactory.Options();
				            		  options.inJustDecodeBounds = true;
				            		  BitmapFactory.decodeFile(hotel.getImage(), options);
				            		  // Aims at about 60 pixels: a 1200x900 image gives 20 and 15,
				            		  // so inSampleSize is 15, which the decoder rounds down to a
				            		  // power of two (8), about 150x112; images under 60 pixels
				            		  // give 0 and fall back to 1.
				            		  int biWidth = (int)((float)options.outWidth / 60);
				            		  int biHeight = (int)((float)options.outHeight / 60);
				            		  int bi = Math.min(biWidth, biHeight);
				            		  options.inSampleSize = (bi>0?bi:1);
				            		  options.inJustDecodeBounds = false;
				            		  bitmap = BitmapFactory.decodeFile(hotel.getImage(), options);
			            		  }else{
			            			  // A missing file, an empty path or any decode exception all
			            			  // show the noimage drawable.
			            			  bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.noimage);
			            		  }
			            	  }else{
		            			  bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.noimage);
		            		  }
			              }catch(Exception e){
			            	  bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.noimage);
			              }				  

				          String name = hotel.getName();
				          String price = hotel.getPrice();	  	
				          String tel = hotel.getTel();
				  	  
				          Map<String, Object> map = new HashMap<String, Object>();
				          map.put("HotelId", hotelId);
				          map.put("imgThumb", bitmap);
				          map.put("txtName", name);
				          // Price and phone number are joined with "; " into one
				          // description line.
				          map.put("txtDescription", String.valueOf(price) + "; " + tel);
				          map.put("Tel", tel);
				          maps.add(map);
					  }
				  }
	   
				  // Built on the worker thread but attached to the list only by the handler on the
				  // main thread.
				  simpleAdapter = new SimpleAdapter(
  		        		  	TripHotelsActivity.this,
  		        		  	maps,
  		        		  	R.layout.listitem2,
  		        		  	new String[] { "imgThumb","txtName", "txtDescription" },
  		        		  	new int[] { R.id.imgThumb, R.id.txtName, R.id.txtDescription });
  		       
				  // SimpleAdapter does not bind a Bitmap to an ImageView itself; returning false
				  // for other views leaves the text fields to its default binding.
				  simpleAdapter.setViewBinder(new ViewBinder(){
  			        public boolean setViewValue(View view, Object data,String textRepresentation) {
  			            boolean ret = false;
  			             
  			            if (view instanceof ImageView && data instanceof Bitmap){
  			                 ImageView iv = (ImageView) view;
  			                 iv.setImageBitmap((Bitmap) data);
  			                 ret = true; 
  			             }
  			             
  			             return ret;
  			         }
  			    });
				  
				Bundle data = new Bundle();
				// Only a null result from getTripHotels counts as an error; an empty list loads
				// without a message.
				if(hotels==null){
					data.putString("ErrorText", getString(R.string.string_loadhotelsfailed));
				}else{
					data.putString("ErrorText", "");								
				}
				Message msg = new Message();
				msg.what = 1;
				msg.setData(data);
				handlerProgressDialog.sendMessage(msg);										  		  	  	  				  	  
			  }
		 };
		 t.start();
	}
	 
	private void deleteHotel(final int hotelId){
		// Nothing is deleted until the user taps Yes; No just closes the dialog.
		new AlertDialog.Builder(this).setCancelable(true).setMessage(R.string.string_deletehotelconfirm).setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				progressDialog = ProgressDialog.show(TripHotelsActivity.this,"",getString(R.string.string_pleasewaitfordeletehotel), true, false);
				
				Thread t = new Thread(){
					public void run(){
						Boolean succeed = service.deleteHotel(hotelId);
						
						Bundle data = new Bundle();
						if(succeed==false){
							data.putString("ErrorText", getString(R.string.string_deletehotelfailed));
						}else{
							data.putString("ErrorText", "");								
						}
						Message msg = new Message();
						// Code 2 marks a delete result; on success the handler reloads the list.
						msg.what = 2;
						msg.setData(data);
						handlerProgressDialog.sendMessage(msg);					
				}};
				t.start();					
		}}).setNegativeButton(R.string.button_no, null).show();
	}

	public void onFailedToReceiveAd(Object arg0) {
	}

	public void onPlayFinish() {
	}

	public void onReceiveAd(Object arg0) {
	}
}

/*
 * Shows every image linked to one action in a full-screen gallery: the action's own image, its
 * members and equipment, each trip's scenic spots, fine foods, specialty products and hotels, and
 * [img:path] tags found in trip diaries. On each resume a worker thread collects these paths into
 * images, creates an ImageAdapter, and sends an empty message that a main-thread handler uses to
 * attach the adapter and close the progress dialog. The Gallery strip shows downsampled thumbnails
 * of the shared list, and selecting one shows the full file in the ImageSwitcher, whose views come
 * from makeView. The activity itself serves as the gallery's selection listener and the switcher's
 * view factory.
 */
package com.dorvotor.android.traveller.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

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
import java.util.ArrayList;
import java.util.List;

public class ActionGalleryActivity extends Activity implements AdapterView.OnItemSelectedListener, ViewSwitcher.ViewFactory {
	private ImageSwitcher imageSwitcher = null;
	private Gallery gallery = null;

	private ProgressDialog progressDialog = null;
	private Handler handlerProgressDialog = null;
	
	/**
	 * Written by the load worker and read by ImageAdapter and onItemSelected by position; replaced
	 * on each load.
	 */
	private List<String> images = null;
	private ImageAdapter imageAdapter = null;
	private int actionId = 0;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.actiongallery);
		
		Intent intent = getIntent();
		Bundle b = intent.getExtras();
		// With no extras actionId stays 0.
		if (b != null) actionId = b.getInt("ActionId");

        imageSwitcher = (ImageSwitcher)findViewById(R.id.switcher);
        // The switcher builds its child views through makeView, so the factory must be set before
        // any image is shown.
        imageSwitcher.setFactory(this);
        imageSwitcher.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
        imageSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));

        gallery = (Gallery)findViewById(R.id.gallery);
        gallery.setOnItemSelectedListener(this);
        
		handlerProgressDialog = new Handler() {
			public void handleMessage(Message message) {
				// A destroyed screen (rotated or closed while the load ran) takes no answer.
				if (isDestroyed()) return;
				// set gallery data adapter
	            if (!images.isEmpty()) gallery.setAdapter(imageAdapter);
	            // dismiss progress dialog
	            progressDialog.dismiss();
		        super.handleMessage(message);
			}
		};			
	}

	protected void onResume() {
		loadImages();
		super.onResume();
    }

	@Override
	protected void onDestroy() {
		// A load still running answers no more (see the handler), so its dialog goes with the screen.
		if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
		super.onDestroy();
	}

	private void loadImages() {
		// A load still running (its dialog showing) answers for this resume too.
		if (progressDialog != null && progressDialog.isShowing()) return;
		// The dialog cannot be cancelled; only the handler dismisses it.
		progressDialog = ProgressDialog.show(this, "", getString(R.string.string_pleasewaitforload), true, false);
		// Swaps the old adapter for an empty one before the image list it reads from is replaced
		// (a null adapter leaves the gallery its old item count, and its next layout throws).
		if (imageAdapter != null) gallery.setAdapter(new ArrayAdapter<String>(this, 0));
		
		new Thread() {
	    	public void run() {
	    		if (images != null) {
	    			images.clear();
	    			images = null;
	    		}
	    		// Paths are collected in a fixed order: action, members, equipment, then per trip
	    		// its spots, foods, products, hotels and diary tags; gallery positions follow this
	    		// order.
	    		images = new ArrayList<String>();
	    		
	    		ActionService actionService = new ActionService(ActionGalleryActivity.this);
	    		Action action = actionService.getAction(actionId);
	    		if (action != null) {
	    			String img = action.getImage();
	    			// Only non-empty paths are kept; unlike the diary tags, these are not checked
	    			// for an existing file.
	    			if (img != null && img.length() > 0) images.add(img);	
	    		}
	    		
	    		MemberService memberService = new MemberService(ActionGalleryActivity.this);
	    		List<Member> members = memberService.getActionMembers(actionId);
	    		for (Member m : members) {
	    			String img = m.getImage();
	    			if (img != null && img.length() > 0) images.add(img);
	    		}
	    		
	    		EquipmentService equipmentService = new EquipmentService(ActionGalleryActivity.this);
	    		List<Equipment> equipments = equipmentService.getActionEquipments(actionId);
	    		for (Equipment e : equipments) {
	    			String img = e.getImage();
	    			if (img != null && img.length() > 0) images.add(img);
	    		}
	    		
	    		TripService tripService = new TripService(ActionGalleryActivity.this);
	    		List<Trip> trips = tripService.getActionTrips(actionId);
	    		for (Trip t : trips) {
	    			int tripId = t.getTripId();
	    			// dispose ScenicSpot images
	    			List<ScenicSpot> scenicSpots = tripService.getTripScenicSpots(tripId);
	        		for (ScenicSpot s : scenicSpots) {
	        			String img = s.getImage();
	        			if (img != null && img.length() > 0) images.add(img);
	        		}
	        		// dispose FineFood images
	    			List<FineFood> fineFoods = tripService.getTripFineFoods(tripId);
	        		for (FineFood f : fineFoods) {
	        			String img = f.getImage();
	        			if (img != null && img.length() > 0) images.add(img);
	        		}
	        		// dispose SpecialtyProduct images
	    			List<SpecialtyProduct> specialtyProducts = tripService.getTripSpecialtyProducts(tripId);
	        		for (SpecialtyProduct s : specialtyProducts) {
	        			String img = s.getImage();
	        			if (img != null && img.length() > 0) images.add(img);
	        		}
	        		// dispose Hotel images
	    			List<Hotel> hotels = tripService.getTripHotels(tripId);
	        		for (Hotel h : hotels) {
	        			String img = h.getImage();
	        			if (img != null && img.length() > 0) images.add(img);
	        		}
	        		String diary = t.getDiary();
	        		// 在日记中查找[img:路径]图片片段
	        		for (int i = 0; i < diary.length(); i++) {
	        			String c = diary.substring(i, i + 1);
	        			if (c.compareTo("[") == 0) {
	        				for (int j = i + 1; j < diary.length(); j++) {
	        					c = diary.substring(j, j + 1);
	        					if (c.compareTo("[") == 0) {
	        						i = j;
	        						continue;
	        					}
	        					if (c.compareTo("]") == 0) {
	        						String s = diary.substring(i + 1, j);
	        						// The tag must split into exactly two parts with the first
	        						// being "img", so "img:/sdcard/a.jpg" is kept while a path
	        						// holding a further ":" is dropped.
	        						String[] ss = s.split(":");
	        						if (ss != null && ss.length == 2) {
	        							if (ss[0].compareTo("img") == 0) {
	        								String img = ss[1];
	        								Boolean exists = true;
	        								if (!(new File(img)).exists()) {
	        									// For a missing file whose path contains "sdcard/",
	        									// the part after it is moved under the current
	        									// external storage root: "/sdcard/trip/a.jpg" has
	        									// pos 1, pos + 7 skips "sdcard/", giving root +
	        									// "/trip/a.jpg"; it is kept only if that file exists
	        									// and storage is mounted.
	        									int pos = img.indexOf("sdcard" + File.separator);
	        									if (pos >= 0) {
	        								    	// 判断sdcard挂载状态
	        								    	if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) == true) {
	        								    		img = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + img.substring(pos + 7, img.length());
	        								    		if (!(new File(img)).exists()) exists = false;
	        								    	} else {
	        								    		exists = false;
	        								    	}	
	        									} else {
	        										exists = false;
	        									}
	        								}
	        								if (exists) images.add(img);
	        							}
	        						}
	        						i = j;
	        						break;
	        					}
	        				}
	        			}
	        		}
	    		}
	    		
	    		// Built only after the list is complete, so the handler attaches an adapter whose
	    		// count already covers every path.
	    		imageAdapter = new ImageAdapter(ActionGalleryActivity.this);
		    	handlerProgressDialog.sendEmptyMessage(1);
	    	}
	    }.start();
	}
	
	public class ImageAdapter extends BaseAdapter { 
		private Context context;
		
		public ImageAdapter(Context context) {
		   this.context = context;
		}		
		/**
		 * Items are identified only by position in images.
		 */
		public int getCount() { return images.size(); }  
		public Object getItem(int position) { return position; }  
		public long getItemId(int position) { return position; } 
		
		/**
		 * Decodes the file anew on every call, without reusing convertView, downsampling as the
		 * equipment list does: a 400x300 picture gives min(6.67, 5) = 5.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {  
	    	// decode a downsampled bitmap
	    	Bitmap bitmap = null;
	    	BitmapFactory.Options opts = new BitmapFactory.Options();
	    	opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(images.get(position), opts);
			float biWidth = opts.outWidth / 60f; 
			float biHeight = opts.outHeight / 60f;
            int biSize = (int)Math.min(biWidth, biHeight);
            if (biSize <= 0) biSize = 1;
            opts.inSampleSize = biSize;
            opts.inJustDecodeBounds = false;
	    	bitmap = BitmapFactory.decodeFile(images.get(position), opts); 
	    	
			// create image view
			ImageView imageView = new ImageView(context);  
			imageView.setImageBitmap(bitmap);  
			imageView.setAdjustViewBounds(true);
			// Wrap-content size with adjusted bounds keeps the thumbnail's aspect ratio inside the
			// picture frame background.
			imageView.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));  
			imageView.setBackgroundResource(R.drawable.pictureframe);  
			return imageView;
		}  
	}
	
	public View makeView() {
		// A black, full-size view that fits each picture centered without cropping.
		ImageView imageView = new ImageView(this);
		imageView.setBackgroundColor(0xFF000000);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		return imageView;
	}
	
	public void onItemSelected(AdapterView<?> parent, View v, int position, long id) { 
		// Shows the full-size file for the selected position, indexing the same list the adapter
		// uses.
		imageSwitcher.setImageURI(Uri.parse(images.get(position)));
	}
	
	public void onNothingSelected(AdapterView<?> arg0) { 

	}
}

package com.dorvotor.android.traveller.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.OpenableColumns;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvotor.android.traveller.R;
import com.dorvotor.android.traveller.models.ScenicSpot;
import com.dorvotor.android.traveller.services.TripService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Screen for adding or editing one scenic spot of a trip. A picked image is copied into app
 * storage right away, and the spot only points at that copy once a save succeeds.
 */
public class EditScenicSpotActivity extends Activity {

	private int actionId = 0;
	private int tripId = 0;

	private int spotId = 0;
	private TripService service = null;
	private ScenicSpot scenicSpot = null;

	private TextView btnSave = null;
	private TextView btnHelp = null;

	private ProgressDialog progressDialog = null;
	private Handler handler = null;

	private EditText txtName = null;
	private EditText txtDescription = null;
	private EditText txtCharge = null;
	private Button btnBrowseImages = null;
	private ImageView imageThumb = null;
	
	private Dialog helpDialog = null; 
	private View helpView = null; 
	
	private String oldImage = null;
	private String image = null;
	
	private Boolean succeed = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.editscenicspot);
		
		Intent intent = getIntent();
		Bundle b = intent.getExtras(); 

		if (b != null) {
			actionId = b.getInt("ActionId");
			tripId = b.getInt("TripId");
			spotId = b.getInt("SpotId");
		}
		
		service = new TripService(this);
		
		scenicSpot = service.getScenicSpot(spotId);
		
		// No stored spot was found, so a new one is built that carries the action and trip ids
		// from the intent, and saving it inserts.
		if (scenicSpot == null) {
			spotId = 0;
			scenicSpot = new ScenicSpot();
			scenicSpot.setActionId(actionId);
			scenicSpot.setTripId(tripId);
		}
		
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// A screen destroyed while its save ran (rotated or left) shows nothing. onDestroy left
				// the picked copy to that save, so a failed save deletes it here.
				if (isDestroyed()) {
					if (!succeed && image != null) {
						new File(image).delete();
					} //if
					return;
				} //if
				// Only message 1, sent by the save thread, is handled. Success closes the screen;
				// failure leaves it open so the user can retry.
				if (msg.what == 1) {
					progressDialog.dismiss();
					if (!succeed) {
						new AlertDialog.Builder(EditScenicSpotActivity.this)
							.setCancelable(true)
							.setMessage(R.string.string_savescenicspotfailed)
							.setPositiveButton(R.string.button_ok, new android.content.DialogInterface.OnClickListener() {

								public void onClick(
										DialogInterface dialog,
										int which) {
								}//onClick
							}) 
							.show();
					} //if
					else {
						finish();
					} //else
				} //if

				super.handleMessage(msg);
			}
		};

		txtName = (EditText)findViewById(R.id.txtName);
		txtName.setText(scenicSpot.getName());

		txtDescription = (EditText)findViewById(R.id.txtDescription);
		txtDescription.setText(scenicSpot.getDescription());
		
		txtCharge = (EditText)findViewById(R.id.txtCharge);
		txtCharge.setText(scenicSpot.getCharge());
		
		btnBrowseImages = (Button)findViewById(R.id.btnBrowseImages);
		btnBrowseImages.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent();   
				intent.setType("image/*");   
				intent.setAction(Intent.ACTION_GET_CONTENT);  
				startActivityForResult(intent, 1); 
			}
		}); //OnClickListener
		
		imageThumb = (ImageView)findViewById(R.id.imgThumb);
		
		// A missing or undecodable file only leaves the thumbnail empty; it does not stop the
		// screen.
		if (scenicSpot.getImage() != null && scenicSpot.getImage().length() > 0) { //Update
			try {
				Bitmap bitmap = BitmapFactory.decodeFile(scenicSpot.getImage());
				imageThumb.setImageBitmap(bitmap);
			} //try 
			catch (Exception exp) {
			} //catch
		} //if

		imageThumb.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// A newly picked, unsaved image takes precedence over the stored one. With
				// neither, the tap does nothing.
				if (image != null && image.length() > 0) {
					Bundle b = new Bundle(); 
					b.putString("Image", image);
					Intent intent = new Intent(EditScenicSpotActivity.this, ImageZoomActivity.class);
					intent.putExtras(b); 
					
					EditScenicSpotActivity.this.startActivity(intent);
				} //if
				else if (scenicSpot.getImage() != null && scenicSpot.getImage().length() > 0) {
					Bundle b = new Bundle(); 
					b.putString("Image", scenicSpot.getImage());
					Intent intent = new Intent(EditScenicSpotActivity.this, ImageZoomActivity.class);
					intent.putExtras(b); 
					
					EditScenicSpotActivity.this.startActivity(intent);
				} //else if
			} //onClick
		}); //OnClickListener
		
		btnSave = (TextView)findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				String name = txtName.getText().toString().trim();
				
				// Input is trimmed first, so a whitespace-only name is rejected too.
				if (name == null || name.length() == 0) {
					new AlertDialog.Builder(EditScenicSpotActivity.this)
						.setCancelable(true)
						.setMessage(R.string.string_notentername)
						.setPositiveButton(R.string.button_ok, new android.content.DialogInterface.OnClickListener() {

							public void onClick(
									DialogInterface dialog,
									int which) {
							}//onClick
						}) 
						.show();
					
					return;
				} //if
				
				scenicSpot.setName(name);
				
				scenicSpot.setDescription(txtDescription.getText().toString().trim());
				
				scenicSpot.setCharge(txtCharge.getText().toString().trim());
				
				// Captured before image overwrites the path, so the save thread can either restore
				// it or delete the replaced file.
				oldImage = scenicSpot.getImage();
				
				if (image != null && image.length() > 0) {
					scenicSpot.setImage(image);
				} //if
				
				// The progress dialog cannot be cancelled; only the handler's message dismisses
				// it.
				progressDialog = ProgressDialog.show(EditScenicSpotActivity.this, "", getString(R.string.string_pleasewaitforsave),
						true, false);
				
				new Thread() {

					@Override
					public void run() {
						// A spotId of 0 means the screen was opened without an existing spot, so
						// it inserts. Any other id updates.
						if (spotId == 0) { //Insert
							succeed = service.insertScenicSpot(scenicSpot);
						} //if
						else { //Update
							succeed = service.updateScenicSpot(scenicSpot);
						} //else
						
						// On failure the previous path is put back, so the in-memory spot matches
						// what is stored. The new copy stays in image, so onDestroy, or the handler
						// once the screen is gone, can still remove it.
						if (!succeed) {
							scenicSpot.setImage(oldImage);
							oldImage = null;
						} //if
						else if (image != null && image.length() > 0 && oldImage != null && oldImage.length() > 0) {
							try {
								File f = new File(oldImage);
								if (f.exists()) {
									f.delete();
								} //if
							} //try
							catch (Exception exp) {
							} //catch
							
							oldImage = null;
						} //else if
						
						// The handler was created on the UI thread in onCreate, so the result is
						// handled where dialogs may be touched.
						Message msg = new Message();
						msg.what = 1;
						handler.sendMessage(msg);
					} //run

				}.start();
			} //onClick
		}); //OnClickListener
		
		btnHelp = (TextView)findViewById(R.id.btnHelp);
		btnHelp.setOnClickListener(new View.OnClickListener() {
		    
		    public void onClick(View v) {
		        helpView = getLayoutInflater().inflate(R.layout.help, null);

		        TextView txtHelp = (TextView)helpView.findViewById(R.id.txtHelp);
		        txtHelp.setText(getString(R.string.help_editscenicspot));
		        
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                
                helpDialog = new Dialog(EditScenicSpotActivity.this, R.style.helpdialog);
                helpDialog.setCanceledOnTouchOutside(true);
                helpDialog.setContentView(helpView);
                Window win = helpDialog.getWindow();
                    
                WindowManager.LayoutParams params = win.getAttributes();
                // The dialog is sized to the screen, e.g. 1080x1920 gives 972x1536.
                params.width = (int)(dm.widthPixels * 0.9);  
                params.height = (int)(dm.heightPixels * 0.8);

                win.setAttributes(params);
                    
                helpDialog.show();
		    } //onClick
		});
	} //onCreate
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 1) {   
				try {
					Uri uri = data.getData(); 
					Bitmap bitmap;
					try (InputStream in = getContentResolver().openInputStream(uri)) {
						bitmap = BitmapFactory.decodeStream(in);
					} //try
					Cursor cursor = getContentResolver().query(uri, null, null, null, null);
					cursor.moveToFirst();
					// The picked file is read through its Uri; only its display name comes from the cursor.
					String source = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
					cursor.close();
					// The extension keeps its dot, e.g. "photo.jpg" gives ".jpg". A name without a
					// dot makes substring throw, which ends in the choose-image-failed alert.
					String ext = source.substring(source.lastIndexOf("."));
					
					String path = getFilesDir().getAbsolutePath();
					// External storage is used when mounted; otherwise the copy goes to the app's
					// internal files directory.
					if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
						path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Traveller" + File.separator + ".Files";
					} //if
					File f = new File(path);
					if (!f.exists()) {
						f.mkdirs();
					} //if
					
					String target = path + File.separator + UUID.randomUUID().toString() + ext;
					
					try (InputStream is = getContentResolver().openInputStream(uri); OutputStream os = new FileOutputStream(target)) {
						int c = 0;
						byte[] bt = new byte[1024];
						// read returns -1 at end of stream, which stops the loop.
						while((c = is.read(bt)) > 0) {
							os.write(bt, 0, c); 
						} //while
					} //try
					
					// Once the copy has succeeded, each new pick discards the previous unsaved copy,
					// so at most one copy per visit is left waiting for a save.
					if (image != null && image.length() > 0) {
						File old = new File(image);
						if (old.exists()) {
							old.delete();
						} //if
					} //if
					image = target;
						
					imageThumb.setImageBitmap(bitmap);
				} //try 
			    catch (Exception exp) {
					new AlertDialog.Builder(this)
						.setCancelable(true)
						.setMessage(R.string.string_chooseimagefailed)
						.setPositiveButton(R.string.button_ok, new android.content.DialogInterface.OnClickListener() {

							public void onClick(
									DialogInterface dialog,
									int which) {
							}//onClick
						}) 
						.show();
			    } //catch
			} //if
		} //if
		
		super.onActivityResult(requestCode, resultCode, data);
	} //onActivityResult

	@Override
	protected void onDestroy() {
		// A copy that was never saved is deleted on leaving. After a successful save, succeed is
		// true and the file is kept. A save still running (its dialog showing) keeps it and only its
		// dialog is closed; the handler deletes it if that save fails.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		} //if
		else if (!succeed && image != null && image.length() > 0) {
			try {
				File f = new File(image);
				if (f.exists()) {
					f.delete();
				} //if
			} //try
			catch (Exception exp) {
			} //catch
		} //if
		
		super.onDestroy();
	} //onDestroy
} //EditScenicSpotActivity

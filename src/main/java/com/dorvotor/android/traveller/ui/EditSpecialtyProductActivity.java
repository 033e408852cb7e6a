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
import com.dorvotor.android.traveller.models.SpecialtyProduct;
import com.dorvotor.android.traveller.services.TripService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Screen for adding or editing one specialty product of a trip. A picked image is copied into app
 * storage at once, and the product only refers to that copy after a successful save.
 */
public class EditSpecialtyProductActivity extends Activity {

	private int actionId = 0;
	private int tripId = 0;

	private int productId = 0;
	private TripService service = null;
	private SpecialtyProduct specialtyProduct = null;

	private TextView btnSave = null;
	private TextView btnHelp = null;

	private ProgressDialog progressDialog = null;
	private Handler handler = null;

	private EditText txtName = null;
	private EditText txtDescription = null;
	private EditText txtPrice = null;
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
		setContentView(R.layout.editspecialtyproduct);
		
		Intent intent = getIntent();
		Bundle b = intent.getExtras(); 

		if (b != null) {
			actionId = b.getInt("ActionId");
			tripId = b.getInt("TripId");
			productId = b.getInt("ProductId");
		}
		
		service = new TripService(this);
		
		specialtyProduct = service.getSpecialtyProduct(productId);
		
		// No stored product was found, so a new one is created with the action and trip ids from
		// the intent, and saving it inserts.
		if (specialtyProduct == null) {
			productId = 0;
			specialtyProduct = new SpecialtyProduct();
			specialtyProduct.setActionId(actionId);
			specialtyProduct.setTripId(tripId);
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
				// Message 1 comes only from the save thread. Success finishes the screen; failure
				// keeps it open for another try.
				if (msg.what == 1) {
					progressDialog.dismiss();
					if (!succeed) {
						new AlertDialog.Builder(EditSpecialtyProductActivity.this)
							.setCancelable(true)
							.setMessage(R.string.string_savespecialtyproductfailed)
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
		txtName.setText(specialtyProduct.getName());

		txtDescription = (EditText)findViewById(R.id.txtDescription);
		txtDescription.setText(specialtyProduct.getDescription());
		
		txtPrice = (EditText)findViewById(R.id.txtPrice);
		txtPrice.setText(specialtyProduct.getPrice());
		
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
		
		// If the stored file is gone or cannot be decoded, the thumbnail is simply left empty.
		if (specialtyProduct.getImage() != null && specialtyProduct.getImage().length() > 0) { //Update
			try {
				Bitmap bitmap = BitmapFactory.decodeFile(specialtyProduct.getImage());
				imageThumb.setImageBitmap(bitmap);
			} //try 
			catch (Exception exp) {
			} //catch
		} //if

		imageThumb.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// The unsaved pick is shown in preference to the stored image. If there is
				// neither, the tap is ignored.
				if (image != null && image.length() > 0) {
					Bundle b = new Bundle(); 
					b.putString("Image", image);
					Intent intent = new Intent(EditSpecialtyProductActivity.this, ImageZoomActivity.class);
					intent.putExtras(b); 
					
					EditSpecialtyProductActivity.this.startActivity(intent);
				} //if
				else if (specialtyProduct.getImage() != null && specialtyProduct.getImage().length() > 0) {
					Bundle b = new Bundle(); 
					b.putString("Image", specialtyProduct.getImage());
					Intent intent = new Intent(EditSpecialtyProductActivity.this, ImageZoomActivity.class);
					intent.putExtras(b); 
					
					EditSpecialtyProductActivity.this.startActivity(intent);
				} //else if
			} //onClick
		}); //OnClickListener
		
		btnSave = (TextView)findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				String name = txtName.getText().toString().trim();
				
				// The name is trimmed first, so blanks alone count as no name.
				if (name == null || name.length() == 0) {
					new AlertDialog.Builder(EditSpecialtyProductActivity.this)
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
				
				specialtyProduct.setName(name);
				
				specialtyProduct.setDescription(txtDescription.getText().toString().trim());
				
				specialtyProduct.setPrice(txtPrice.getText().toString().trim());
				
				// Taken before image overwrites it, so the save thread can either roll back or
				// delete the replaced file.
				oldImage = specialtyProduct.getImage();
				
				if (image != null && image.length() > 0) {
					specialtyProduct.setImage(image);
				} //if
				
				// The progress dialog is not cancellable; it closes only when the handler receives
				// the result.
				progressDialog = ProgressDialog.show(EditSpecialtyProductActivity.this, "", getString(R.string.string_pleasewaitforsave),
						true, false);
				
				new Thread() {

					@Override
					public void run() {
						// A productId of 0 means no existing product was passed in, so it inserts.
						// Any other id updates.
						if (productId == 0) { //Insert
							succeed = service.insertSpecialtyProduct(specialtyProduct);
						} //if
						else { //Update
							succeed = service.updateSpecialtyProduct(specialtyProduct);
						} //else
						
						// On failure the earlier path is restored, so the in-memory product
						// matches storage. The unsaved copy is still named by image for onDestroy,
						// or the handler once the screen is gone, to delete.
						if (!succeed) {
							specialtyProduct.setImage(oldImage);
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
						
						// The handler belongs to the UI thread because it was made in onCreate, so
						// dialogs are shown and dismissed there.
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
		        txtHelp.setText(getString(R.string.help_editspecialtyproduct));
		        
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                
                helpDialog = new Dialog(EditSpecialtyProductActivity.this, R.style.helpdialog);
                helpDialog.setCanceledOnTouchOutside(true);
                helpDialog.setContentView(helpView);
                Window win = helpDialog.getWindow();
                    
                WindowManager.LayoutParams params = win.getAttributes();
                // Help takes 90% of the screen width and 80% of the height, e.g. 720x1280 gives
                // 648x1024.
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
					// The extension includes the dot, e.g. "gift.png" gives ".png". A source name
					// with no dot throws here and shows the choose-image-failed alert.
					String ext = source.substring(source.lastIndexOf("."));
					
					String path = getFilesDir().getAbsolutePath();
					// The copy goes to external storage when it is mounted, otherwise to the app's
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
						// read returns -1 once the stream is exhausted, ending the copy.
						while((c = is.read(bt)) > 0) {
							os.write(bt, 0, c); 
						} //while
					} //try
					
					// Once the copy has succeeded, a fresh pick deletes the previous unsaved copy,
					// leaving at most one pending copy per visit.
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
		// Removes a copied image that was never saved. Once a save succeeds, succeed is true and
		// the file stays. A save still running (its dialog showing) keeps it and only its dialog is
		// closed; the handler deletes it if that save fails.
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
} //EditSpecialtyProductActivity

/*
 * Lets the user create or edit a hotel entry for a trip action, holding name, description, price,
 * telephone and an optional picture. onCreate fetches the hotel through TripService, or builds an
 * empty one, then fills the fields and sets up the buttons. A picked picture is copied into app
 * storage by onActivityResult, and its path waits in image until a save. The save click hands
 * insert or update to a worker thread, which signals the handler with message 1; the handler
 * dismisses the progress dialog and then closes the screen or reports the failure. The fields
 * image, oldImage and succeed are read and written across the save click, the worker thread, the
 * handler and onDestroy to settle which picture file stays on disk.
 */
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
import com.dorvotor.android.traveller.models.Hotel;
import com.dorvotor.android.traveller.services.TripService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class EditHotelActivity extends Activity {

	/**
	 * Read from the intent extras, where a missing key gives 0; hotelId 0 means the save inserts a
	 * new hotel.
	 */
	private int actionId = 0;
	private int tripId = 0;
	private int hotelId = 0;

	private TripService service = null;
	private Hotel hotel = null;
	private TextView btnSave = null;
	private TextView btnHelp = null;

	private ProgressDialog progressDialog = null;
	private Handler handler = null;
	private EditText txtName = null;
	private EditText txtDescription = null;
	private EditText txtPrice = null;
	private EditText txtTel = null;
	private Button btnBrowseImages = null;
	private ImageView imageThumb = null;

	private Dialog helpDialog = null;
	private View helpView = null;

	/**
	 * Keeps the hotel's picture path from the moment of saving, so it can be restored after a
	 * failed save or deleted after a successful replacement.
	 */
	private String oldImage = null;
	/**
	 * Path of the copy made from the latest pick. It is not part of the record until a save
	 * succeeds; otherwise onDestroy deletes it, or for a save still running then, the handler
	 * once that save has failed.
	 */
	private String image = null;
	/**
	 * Set by the worker thread from the insert or update result, and checked later by the handler
	 * and onDestroy.
	 */
	private Boolean succeed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.edithotel);

		Intent intent = this.getIntent();
		Bundle b = intent.getExtras();
		if (b != null) {
			// 获得要编辑的TripAction的ID
			this.actionId = b.getInt("ActionId");
			this.tripId = b.getInt("TripId");
			this.hotelId = b.getInt("HotelId");
		}

		this.service = new TripService(this);

		// A null result, which also covers ID 0, resets the ID so that saving inserts, and the
		// blank hotel gets the trip and action IDs.
		this.hotel = this.service.getHotel(this.hotelId);
		if (this.hotel == null) {
			this.hotelId = 0;
			this.hotel = new Hotel();
			this.hotel.setActionId(this.actionId);
			this.hotel.setTripId(this.tripId);
		}

		// Bound to the main thread's looper because it is built here, so the dialog and alert code
		// runs on the UI thread; the worker only sends message 1.
		this.handler = new Handler() {
			public void handleMessage(Message msg) {
				// A screen destroyed while its save ran (rotated or left) shows nothing. onDestroy left
				// the picked copy to that save, so a failed save deletes it here.
				if (isDestroyed()) {
					if (!succeed && image != null) {
						new File(image).delete();
					}
					return;
				}
				if (msg.what == 1) {
					progressDialog.dismiss();
					if (!succeed) {
						new AlertDialog.Builder(EditHotelActivity.this)
								.setCancelable(true)
								.setMessage(
										R.string.string_savehotelfailed)
								.setPositiveButton(R.string.button_ok,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {

											}
										}).show();
					} else {
						EditHotelActivity.this.finish();
					}
				}
				super.handleMessage(msg);
			}

		};
		// 获得控件对象
		this.txtName = (EditText) this.findViewById(R.id.txtName);
		// 设置控件数值
		this.txtName.setText(this.hotel.getName());

		this.txtDescription = (EditText) this
				.findViewById(R.id.txtDescription);
		// 设置控件数值
		this.txtDescription.setText(this.hotel.getDescription());
		
		this.txtPrice = (EditText) this.findViewById(R.id.txtPrice);
		this.txtPrice.setText(this.hotel.getPrice());
		
		this.txtTel = (EditText) this.findViewById(R.id.txtTel);
		this.txtTel.setText(this.hotel.getTel());
		// 图片的处理
		this.btnBrowseImages = (Button) this
				.findViewById(R.id.btnBrowseImages);
		this.btnBrowseImages.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				// Request code 1 ties this picker to the branch in onActivityResult.
				EditHotelActivity.this.startActivityForResult(intent, 1);
			}
		});
		this.imageThumb = (ImageView) this.findViewById(R.id.imgThumb);
		// Loads the stored picture into the thumbnail; if decoding throws, the screen still opens
		// with no image.
		if (this.hotel.getImage() != null
				&& this.hotel.getImage().length() > 0) {
			try {
				Bitmap bitmap = BitmapFactory.decodeFile(this.hotel.getImage());
				this.imageThumb.setImageBitmap(bitmap);
			} catch (Exception ex) {
			}
		}

		this.imageThumb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An unsaved pick takes priority over the stored picture when opening the zoom
				// screen; with neither, the tap is ignored.
				if (image != null && image.length() > 0) {
					Bundle b = new Bundle();
					b.putString("Image", image);
					Intent intent = new Intent(EditHotelActivity.this,
							ImageZoomActivity.class);
					intent.putExtras(b);
					EditHotelActivity.this.startActivity(intent);
				} else if (hotel.getImage() != null
						&& hotel.getImage().length() > 0) {
					Bundle b = new Bundle();
					b.putString("Image", hotel.getImage());
					Intent intent = new Intent(EditHotelActivity.this,
							ImageZoomActivity.class);
					intent.putExtras(b);
					EditHotelActivity.this.startActivity(intent);
				}
			}
		});

		// 保存动作的处理
		this.btnSave = (TextView) this.findViewById(R.id.btnSave);
		this.btnSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String name = txtName.getText().toString().trim();
				// Name is the only mandatory field; after trimming, blank input shows the alert
				// and nothing is saved.
				if (name == null || name.length() == 0) {
					new AlertDialog.Builder(EditHotelActivity.this)
							.setCancelable(true)
							.setMessage(R.string.string_notentername)
							.setPositiveButton(R.string.button_ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									}).show();
					return;
				}
				hotel.setName(name);
				hotel.setDescription(txtDescription.getText().toString()
						.trim());
				hotel.setPrice(txtPrice.getText().toString().trim());
				hotel.setTel(txtTel.getText().toString().trim());
				
				// The stored path is replaced only if a picture was picked, so a save without one
				// leaves the hotel's picture as it was.
				oldImage = hotel.getImage();
				if (image != null && image.length() > 0) {
					hotel.setImage(image);
				}
				
				// The progress dialog can't be cancelled, which keeps the user here until the
				// handler dismisses it.
				progressDialog = ProgressDialog
						.show(EditHotelActivity.this,
								"",
								EditHotelActivity.this
										.getString(R.string.string_pleasewaitforsave),
								true, false);

				new Thread() {
					public void run() {
						// Chooses insert or update on the worker thread, using the values copied
						// from the fields above.
						if (hotelId == 0) {
							succeed = service.insertHotel(hotel);
						} else {
							succeed = service.updateHotel(hotel);
						}
						// A failed save points the hotel back at its previous file; the picked
						// copy stays in image so a retry can use it or onDestroy can remove it.
						if(!succeed){
							hotel.setImage(oldImage);
							oldImage = null;
						}else if(image != null && image.length() > 0 && oldImage != null && oldImage.length() > 0){
							try {
								File file = new File(oldImage);
								if(file.exists()){
									file.delete();
								}
							} catch (Exception e) {
							}
							oldImage = null;
						}
						Message msg = new Message();
						msg.what = 1;
						handler.sendMessage(msg);
					}
				}.start();
			}
		});

		this.btnHelp = (TextView) findViewById(R.id.btnHelp);
		this.btnHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				helpView = getLayoutInflater().inflate(R.layout.help, null);
				TextView txtHelp = (TextView) helpView
						.findViewById(R.id.txtHelp);
				txtHelp.setText(EditHotelActivity.this
						.getString(R.string.help_edithotel));
				// The help window is 90% of the screen's width and 80% of its height; on 720 x
				// 1280 pixels that is 648 x 1024.
				DisplayMetrics dm = new DisplayMetrics();
				EditHotelActivity.this.getWindowManager()
						.getDefaultDisplay().getMetrics(dm);
				helpDialog = new Dialog(EditHotelActivity.this,
						R.style.helpdialog);
				helpDialog.setCanceledOnTouchOutside(true);
				helpDialog.setContentView(helpView);

				Window win = helpDialog.getWindow();
				WindowManager.LayoutParams params = win.getAttributes();
				params.width = (int) (dm.widthPixels * 0.9);
				params.height = (int) (dm.heightPixels * .8);
				win.setAttributes(params);
				helpDialog.show();
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 返回值的处理
		if (resultCode == RESULT_OK) {
			// 选择图片
			if (requestCode == 1) {
				try {
					// Errors such as a null result intent, a null cursor or a failed stream all
					// fall to the catch and show the choose-image alert; image is reassigned only
					// once the copy is complete.
					Uri uri = data.getData();
					Bitmap bitmap;
					// A separate stream is opened for decoding, since the copy further down has to
					// read the content again from the beginning.
					try (InputStream in = this.getContentResolver()
							.openInputStream(uri)) {
						bitmap = BitmapFactory.decodeStream(in);
					}
					Cursor cursor = this.getContentResolver().query(uri, null,
							null, null, null);
					cursor.moveToFirst();
					// The picked file is read through its Uri; only its display name is taken
					// from the cursor.
					String source = cursor.getString(cursor
							.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
					cursor.close();
					// The extension includes the dot, e.g. "IMG_2.png" gives ".png". A name
					// without a dot throws here, before any file is deleted or written, and shows
					// the failure alert.
					String ext = source.substring(source.lastIndexOf("."));

					// Uses Traveller/.Files on external storage if it is mounted, and falls back
					// to the app's private files directory.
					String path = this.getFilesDir().getAbsolutePath();
					if (android.os.Environment.MEDIA_MOUNTED.equals(Environment
							.getExternalStorageState())) {
						path = Environment.getExternalStorageDirectory()
								.getAbsolutePath()
								+ File.separator
								+ "Traveller"
								+ File.separator + ".Files";
					}
					File file = new File(path);
					if (!file.exists()) {
						file.mkdirs();
					}
					// A UUID file name means repeated picks never collide with or overwrite one
					// another.
					String target = path + File.separator + UUID.randomUUID().toString()
						+ ext;

					try (InputStream is = this.getContentResolver().openInputStream(uri);
							OutputStream os = new FileOutputStream(target)) {
						byte[] bt = new byte[1024];
						int c;
						// Reads up to 1024 bytes at a time and writes exactly the count read,
						// stopping when read returns -1 at the end of the stream.
						while ((c = is.read(bt)) > 0) {
							os.write(bt, 0, c);
						}
					}

					// 复制成功后才删除同一条记录可能存在的旧图片文件并改用新图片
					if (image != null && image.length() > 0) {
						File old = new File(image);
						if (old.exists()) {
							old.delete();
						}
					}
					image = target;

					this.imageThumb.setImageBitmap(bitmap);
				} catch (Exception ex) {
					new AlertDialog.Builder(this)
							.setCancelable(true)
							.setMessage(R.string.string_chooseimagefailed)
							.setPositiveButton(R.string.button_ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {

										}
									}).show();
				}
			}
		}
		// Forwarded for every result, not only the picture pick.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// If no save succeeded, the copied file would be left with no record using it, so it is
		// deleted. A saved file belongs to the hotel and is kept. A save still running (its dialog
		// showing) keeps it and only its dialog is closed; the handler deletes it if that save fails.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		} else if(!succeed && image != null && image.length() > 0){
			try {
				File file = new File(image);
				if(file.exists()){
					file.delete();
				}
			} catch (Exception e) {
			}
		}
		super.onDestroy();
	}

}

/*
 * Creates a new Action or edits an existing one. onCreate reads ActionId from the intent extras,
 * loads the record through ActionService, fills the form and wires every listener. Saving copies
 * the form into dataAction and runs insertAction or updateAction on a worker thread. The result
 * goes back through handlerProgressDialog to the UI thread, which either finishes the screen or
 * shows a failure dialog. A picked image is copied to a file named by a random UUID and kept in
 * image until a save succeeds; the save thread, the handler and onDestroy share image, oldImage
 * and succeed to decide which files to delete.
 */
package com.dorvotor.android.traveller.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvotor.android.traveller.R;
import com.dorvotor.android.traveller.models.Action;
import com.dorvotor.android.traveller.services.ActionService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * 编辑活动
 */
public class EditActionActivity extends Activity
{
	/**
	 * It stays 0 when the intent has no extras. It chooses the title in onCreate and whether the
	 * save thread inserts or updates.
	 */
	private int actionId = 0; //活动ID [0：新建活动， 大于0：修改活动]
	
	private ActionService service = null; //活动服务
	/**
	 * When getAction returns null, a blank Action is used instead, so later code never checks for
	 * null. With a nonzero actionId, saving that blank record still calls updateAction.
	 */
	private Action dataAction = null; //活动数据
	
	private TextView txtTitle = null; //标题
	private TextView btnSave = null; //保存按钮
	private TextView btnHelp = null; //帮助按钮
	private ProgressDialog progressDialog = null; //用户等待对话框
	/**
	 * Created on the main thread, so handleMessage runs there even though the save thread sends
	 * the message. It is assigned in onCreate, before any click can start a save.
	 */
	private Handler handlerProgressDialog = null;
	private EditText txtName = null; //主题
	private EditText txtDescription = null; //描述
	private EditText txtDepartureDate = null; //出发日期
	private EditText txtBackHomeDate = null; //回家日期
	private Button btnBrowseImages = null; //浏览活动图片
	private ImageView imageAction = null; //活动图片
	
	private Dialog helpDialog = null; //帮助窗口
	private View helpView = null; //帮助视图
	
	private Calendar calendar = null;
	private DateFormat dateFormat = null;
	
	/**
	 * Holds the record's image path from before the current save, so the save thread can restore
	 * it on failure or delete the replaced file on success.
	 */
	private String oldImage = null;
	/**
	 * Absolute path of the latest picked copy that no save has yet confirmed. It stays null until
	 * a pick succeeds.
	 */
	private String image = null;
	/**
	 * Written by the save thread and read by the handler and onDestroy. It stays false until an
	 * insert or update reports success.
	 */
	private Boolean succeed = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.editaction);
		
		Intent intent = this.getIntent();
        Bundle b = intent.getExtras();
        if (b != null) {
            this.actionId = b.getInt("ActionId");
        }
        
        this.service = new ActionService(this);
        this.dataAction = this.service.getAction(this.actionId);
        if (this.dataAction == null) {
        	this.dataAction = new Action();
        }
        
        this.txtTitle = (TextView)this.findViewById(R.id.txtTitle);
        if (this.actionId == 0) {
        	this.txtTitle.setText(R.string.title_newaction);
        } else {
        	this.txtTitle.setText(R.string.title_actionsubject);
        }
        
        this.btnSave = (TextView)this.findViewById(R.id.btnSave);
        this.btnSave.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A name made only of spaces trims to empty and is rejected like a blank name.
				String name = txtName.getText().toString().trim();
				if (name == null || name.length() == 0) {
					
					new AlertDialog.Builder(EditActionActivity.this)
					.setCancelable(true)
					.setMessage(R.string.string_notentersubject)
			    	.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {}}).show();
					
				} else {
					dataAction.setName(name);
					dataAction.setDescription(txtDescription.getText().toString().trim());
					dataAction.setDepartureDate(txtDepartureDate.getText().toString().trim());
					dataAction.setBackHomeDate(txtBackHomeDate.getText().toString().trim());
					
					// Captured before setImage so the save thread still knows which file the
					// stored record pointed to.
					oldImage = dataAction.getImage();
					// Without a new pick, the record keeps its current image path unchanged.
					if (image != null && image.length() > 0) {
						dataAction.setImage(image);
					}
					
					// Indeterminate and not cancelable, so a save cannot be dismissed halfway.
					// onDestroy uses isShowing to tell that a save is still running.
					progressDialog = ProgressDialog.show(EditActionActivity.this, "", getString(R.string.string_pleasewaitforsave), true, false);
					
					new Thread() {
						@Override
						public void run() {
							if (actionId == 0) {
								succeed = service.insertAction(dataAction);
							} else {
								succeed = service.updateAction(dataAction);
							}
							
							// Rolls the in-memory record back to its previous image after a failed
							// save. The picked copy stays in image, so the next attempt can use it
							// again.
							if (!succeed) {
								dataAction.setImage(oldImage);
								oldImage = null;
							} else {
								// The old file is deleted only when this save replaced an existing
								// image with a new pick. For example, a record on a.jpg saved with
								// a new pick loses a.jpg.
								if (image != null && image.length() > 0 && oldImage != null && oldImage.length() > 0) {
									try {
										File file = new File(oldImage);
										if (file.exists()) {
											file.delete();
										}
									} catch (Exception ex) {}
									oldImage = null;
								}
							}
							
							// The message's what value is ignored; it only signals that the save
							// has finished.
							handlerProgressDialog.sendEmptyMessage(0);
						}
					}.start();
				}
			}
		});

        this.btnHelp = (TextView)this.findViewById(R.id.btnHelp);
        this.btnHelp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Inflated again on every click, so each help dialog gets a fresh view.
				helpView = getLayoutInflater().inflate(R.layout.help, null);
				TextView txtHelp = (TextView)helpView.findViewById(R.id.txtHelp);
				txtHelp.setText(getString(R.string.help_editaction));
				
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				
				helpDialog = new Dialog(EditActionActivity.this, R.style.helpdialog);
				helpDialog.setCanceledOnTouchOutside(true);
				helpDialog.setContentView(helpView);
		        
		        Window win = helpDialog.getWindow();
		        WindowManager.LayoutParams params = win.getAttributes();
		        // On a 1080x1920 display this gives a help window of 972x1536 pixels.
		        params.width = (int) (dm.widthPixels * 0.9);
		        params.height = (int) (dm.heightPixels * 0.8);
		        win.setAttributes(params);
		        
				helpDialog.show();
			}
		});
        
        this.handlerProgressDialog = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// A screen destroyed while its save ran (rotated or left) shows nothing. onDestroy
				// left the picked copy to that save, so a failed save deletes it here.
				if (isDestroyed()) {
					if (!succeed && image != null) {
						new File(image).delete();
					}
					return;
				}
				// Reached only while the screen is still alive, so the dialog it dismisses is
				// still attached.
				progressDialog.dismiss();
				if (!succeed) {
					new AlertDialog.Builder(EditActionActivity.this)
					.setCancelable(true)
					.setMessage(R.string.string_saveactionfailed)
			    	.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {}}).show();
				} else {
					// After a successful save succeed is true, so onDestroy keeps the copied image
					// that the record now references.
					EditActionActivity.this.finish();
				}
				super.handleMessage(msg);
			}
		};
        
        this.txtName = (EditText)this.findViewById(R.id.txtName);
        this.txtName.setText(this.dataAction.getName());
        
        this.txtDescription = (EditText)this.findViewById(R.id.txtDescription);
        this.txtDescription.setText(this.dataAction.getDescription());
        
        // A single Calendar is shared by both date fields. An empty field therefore opens its
        // picker at whatever date the calendar last held, which starts as the current date.
        this.calendar = Calendar.getInstance(Locale.CHINA);
        // The same pattern parses the field text and formats the picked date. Text that fails to
        // parse is ignored, and the picker opens at the calendar's previous value.
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        
        this.txtDepartureDate = (EditText)this.findViewById(R.id.txtDepartureDate);
        this.txtDepartureDate.setText(this.dataAction.getDepartureDate());
        this.txtDepartureDate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (txtDepartureDate.getText().toString().trim().length() > 0) {
					try {
						Date departureDate = dateFormat.parse(txtDepartureDate.getText().toString().trim()); 
						calendar.setTime(departureDate);
					} catch (Exception ex) {}
				}
				
				new DatePickerDialog(EditActionActivity.this, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						calendar.set(Calendar.YEAR, year);
						// The picker's month is zero-based like Calendar.MONTH, so it passes
						// straight through. Picking March gives 2, which formats as "03".
						calendar.set(Calendar.MONTH, monthOfYear);
						calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
						
						txtDepartureDate.setText(dateFormat.format(calendar.getTime()));
					}
				}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
			}
		});
        
        this.txtBackHomeDate = (EditText)this.findViewById(R.id.txtBackHomeDate);
        this.txtBackHomeDate.setText(this.dataAction.getBackHomeDate());
        this.txtBackHomeDate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (txtBackHomeDate.getText().toString().trim().length() > 0) {
					try {
						Date backHomeDate = dateFormat.parse(txtBackHomeDate.getText().toString().trim()); 
						calendar.setTime(backHomeDate);
					} catch (Exception ex) {}
				}
				
				new DatePickerDialog(EditActionActivity.this, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						calendar.set(Calendar.YEAR, year);
						// Sets the shared calendar too, so the other date field's picker opens at
						// this date when its own field is empty.
						calendar.set(Calendar.MONTH, monthOfYear);
						calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
						
						txtBackHomeDate.setText(dateFormat.format(calendar.getTime()));
					}
				}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
			}
		});
        
        this.btnBrowseImages = (Button)this.findViewById(R.id.btnBrowseImages);
        this.btnBrowseImages.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setType("image/*"); 
				intent.setAction(Intent.ACTION_GET_CONTENT); 
				// Request code 1 is the only one onActivityResult handles.
				startActivityForResult(intent, 1);
			}
		});
        
        this.imageAction = (ImageView)this.findViewById(R.id.imgAction);
        // Shows the saved image at startup. decodeFile returns null for a missing or unreadable
        // file, which leaves the view empty.
        if (this.dataAction.getImage() != null && this.dataAction.getImage().length() > 0) {
	        //从文件中读取图片
	        try {
		        Bitmap bitmap = BitmapFactory.decodeFile(this.dataAction.getImage());
		        this.imageAction.setImageBitmap(bitmap);
	        } catch(Exception ex) {}
        }
        
        this.imageAction.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A picked but unsaved image takes precedence over the stored one in the zoom
				// view.
				if (image != null && image.length() > 0) {
					Bundle b = new Bundle();
					b.putString("Image", image);
					Intent intent = new Intent(EditActionActivity.this, ImageZoomActivity.class);
					intent.putExtras(b);
					startActivity(intent);
				} else if (dataAction.getImage() != null && dataAction.getImage().length() > 0) {
					Bundle b = new Bundle();
					b.putString("Image", dataAction.getImage());
					Intent intent = new Intent(EditActionActivity.this, ImageZoomActivity.class);
					intent.putExtras(b);
					startActivity(intent);
				}
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if (resultCode == RESULT_OK && requestCode == 1) {
			
		    // Any failure in this block shows the failure dialog. This includes a name with no
		    // dot, because lastIndexOf gives -1 and substring(-1) throws.
		    try {
		        // 获得图片的uri 
		        Uri originalUri = data.getData();
		        // 将图片内容解析成位图
		        Bitmap bitmap;
		        // The content is opened twice: once here to decode the preview, then again below
		        // to copy the raw bytes. The first stream is closed before the second opens.
		        try (InputStream in = getContentResolver().openInputStream(originalUri)) {
		        	bitmap = BitmapFactory.decodeStream(in);
		        }
		        // 获得用户选择的图片的属性游标
		        Cursor cursor = getContentResolver().query(originalUri, null, null, null, null);
		        // 将游标移至开头
		        cursor.moveToFirst();
		        // 获得用户选择的图片的显示名
		        String source = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
		        cursor.close();
		        // 获得用户选择的图片的扩展名
		        String ext = source.substring(source.lastIndexOf("."));
		        
		        String path = this.getFilesDir().getAbsolutePath();
		        // Copies go to a folder on external storage when it is mounted, otherwise to the
		        // app's internal files directory.
		        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
		        	path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Traveller" + File.separator + ".Files";
		        }
		        File file = new File(path);
		        if (!file.exists()) {
		        	file.mkdirs();
		        }
		        
		        // A random UUID name stops a new copy from overwriting an earlier one that has the
		        // same display name.
		        String target = path + File.separator + UUID.randomUUID().toString() + ext;
		        try (InputStream is = getContentResolver().openInputStream(originalUri); OutputStream os = new FileOutputStream(target)) {
		        	byte[] bt = new byte[1024];
		        	int c = -1;
		        	// read returns -1 at end of stream, which ends the loop. Each pass writes only
		        	// the c bytes actually read, up to 1024.
		        	while ((c = is.read(bt)) > 0) {
		        	 os.write(bt, 0, c);
		        	}
		        }
		        
		        // Once the copy is complete, a previously picked copy that was never saved is
		        // deleted, so at most one unsaved copy exists.
		        if (image != null && image.length() > 0) {
		        	File old = new File(image);
		        	if (old.exists()) {
		        		old.delete();
		        	}
		        }
		        // Updated only after the copy has finished, so a failed copy leaves the previous
		        // pick in place.
		        this.image = target;
		        
		        imageAction.setImageBitmap(bitmap);
		    } catch (Exception ex) {
		        new AlertDialog.Builder(EditActionActivity.this)
		        .setCancelable(true)
		        .setMessage(R.string.string_chooseimagefailed)
		        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {}}).show();	    	
		    }
		}
		
		// Called for every result, including cancelled picks and other request codes.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onDestroy() {
		// Delete the copied image unless it was saved. After a successful save the Action refers
		// to this file, so it must stay. A save still running (its dialog showing) keeps it and
		// only its dialog is closed; the handler deletes it if that save fails.
		if (this.progressDialog != null && this.progressDialog.isShowing()) {
			this.progressDialog.dismiss();
		} else if (!this.succeed && this.image != null && this.image.length() > 0) {
			try {
				File file = new File(image);
				if (file.exists()) {
					file.delete();
				}
			} catch (Exception ex) {}
		}
		super.onDestroy();
	}
}

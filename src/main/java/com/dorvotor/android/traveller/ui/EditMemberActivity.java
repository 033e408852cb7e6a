/*
 * Edits one member of an action, or creates one. onCreate loads the member named by the intent
 * extras, fills the form and wires the listeners. Choosing a suggestion or a gallery picture
 * copies a picture file and records the copy's path in image. Save checks the form, writes the
 * member on a background thread and reports back to the handler with message 2. The fields image,
 * oldImage and succeed are shared by the listeners, the save thread, the handler and onDestroy,
 * which between them decide which picture file is kept.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dorvotor.android.traveller.R;
import com.dorvotor.android.traveller.models.Member;
import com.dorvotor.android.traveller.services.MemberService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class EditMemberActivity extends Activity {
	
	/**
	 * Both ids come from the "ActionId" and "MemberId" extras and stay 0 without them. A memberId
	 * of 0 makes save insert; any other value makes it update.
	 */
	private int actionId = 0;
	private int memberId = 0;
	private MemberService service = null;
	
	/**
	 * Never null after onCreate, because a fresh member tied to actionId replaces a failed lookup.
	 */
	private Member member = null;
	private TextView btnSave = null;
	private TextView btnHelp = null;
	private ProgressDialog progressDialog = null;
	private Handler handler = null;
	
	private AutoCompleteTextView txtFullName = null;
	private RadioButton btnMale = null;
	private RadioButton btnFemale = null;
	private EditText txtBirthday = null;
	private EditText txtIdentityCardNumber = null;
	private EditText txtHealthInfo = null;
	private Button btnBrowseImages = null;
	private ImageView imageMember = null;
	
    private Dialog helpDialog = null;
    private View helpView = null;
	
	private Calendar calendar = null;
	private DateFormat dateFormat = null;
	/**
	 * oldImage holds the member's picture path from before the save, so a failed save can restore
	 * it and a successful one can delete it. image is the path of the newest copied picture not
	 * yet saved, or null when none was picked.
	 */
	private String oldImage = null;
	private String image = null;
	/**
	 * Written by the save thread and read by the handler and onDestroy; it stays false until a
	 * save succeeds.
	 */
	private Boolean succeed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.editmember);
		
		Intent intent = this.getIntent();
		Bundle b = intent.getExtras();
		if(b != null){
			this.actionId = b.getInt("ActionId");
			this.memberId = b.getInt("MemberId");
		}
		
		this.service = new MemberService(this);
		this.member = this.service.getMember(memberId);
		if(this.member == null){
			this.member = new Member();
			this.member.setActionId(this.actionId);
		}
		
		this.handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// A screen destroyed while its save ran (rotated or left) shows nothing. onDestroy
				// left the picked copy to that save, so a failed save deletes it here.
				if(isDestroyed()){
					if(!succeed && image != null){
						new File(image).delete();
					}
					return;
				}
				if(msg.what == 1){
					// The high threshold set while filling in text keeps the suggestion list closed; restore it afterwards
					txtFullName.setThreshold(1);
				}
				else if(msg.what == 2){
					progressDialog.dismiss();
					if(!succeed){
						new AlertDialog.Builder(EditMemberActivity.this).setCancelable(true).setMessage(R.string.string_savememberfailed).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int which){
							}
						}).show();
					}
					else{
						EditMemberActivity.this.finish();
					}
				}
				super.handleMessage(msg);
			}
		};
		
		List <Member> members = this.service.getAllMembers();
		List <String> names = new ArrayList<String>();
		for(Member member : members){
			// Each suggestion joins name, sex, birthday and identity card number with commas, for
			// example "Name,male,1990-01-02,123". The click listener splits them back by position,
			// which relies on no field holding a comma.
			names.add(member.getName() + "," + member.getSex() + "," + member.getBirthday() + "," + member.getIdentityCardNumber());
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.autocompletelistitem, names);
		this.txtFullName = (AutoCompleteTextView)findViewById(R.id.txtFullName);
		this.txtFullName.setAdapter(adapter);
		// The threshold is set to 100 before each programmatic setText so that filling the field
		// does not pop the list open.
		this.txtFullName.setThreshold(100);
		this.txtFullName.setText(this.member.getName());
		this.txtFullName.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			 @Override
			 public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				 String[] strings = arg0.getItemAtPosition(arg2).toString().split(",");
				 String fullname = strings[0];
				 String sex = strings[1];
				 String birthday = strings[2];
				 String identityCardNumber = strings[3];
				 // Stored members must match all four parts. When several match, the last one in
				 // the list is copied into the form.
				 List <Member> members = EditMemberActivity.this.service.getMembersByConditions(fullname, sex, birthday, identityCardNumber);
				 if(members.size() > 0){
					 EditMemberActivity.this.txtFullName.setThreshold(100);
					 EditMemberActivity.this.txtFullName.setText(members.get(members.size() - 1).getName());
					 if(EditMemberActivity.this.getString(R.string.option_male).equals(members.get(members.size() - 1).getSex())){
						 EditMemberActivity.this.btnMale.setChecked(true);
					 }
					 else if(EditMemberActivity.this.getString(R.string.option_female).equals(members.get(members.size() - 1).getSex())){
						 EditMemberActivity.this.btnFemale.setChecked(true);
					 }
					 EditMemberActivity.this.txtBirthday.setText(members.get(members.size() - 1).getBirthday());
					 EditMemberActivity.this.txtIdentityCardNumber.setText(members.get(members.size() - 1).getIdentityCardNumber());
					 EditMemberActivity.this.txtHealthInfo.setText(members.get(members.size() - 1).getHealthInfo());
					 String source = members.get(members.size() - 1).getImage();
					 if(source != null && source.length() > 0){
						 try{
							 // Taking the text from the last dot keeps the dot, so "/p/pic.jpg"
							 // gives ".jpg". A path with no dot throws here, and the empty catch
							 // leaves the picture as it was.
							 String ext = source.substring(source.lastIndexOf("."));
							 String path = EditMemberActivity.this.getFilesDir().getAbsolutePath();
							 // Copies go to Traveller/.Files on external storage when it is
							 // mounted, and to the app's files directory otherwise.
							 if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
								 path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Traveller" + File.separator + ".Files";
							 }
							 File file = new File(path);
							 if(!file.exists()){
								 file.mkdirs();
							 }
							 // The UUID name gives the member a private copy. The source file is
							 // never the one deleted later; only this copy is. image names the
							 // copy only once it is complete.
							 String target = path + File.separator + UUID.randomUUID().toString() + ext;
							 try(InputStream is = new FileInputStream(source); OutputStream os = new FileOutputStream(target)){
								 byte[] bt = new byte[1024];
								 int c;
								 while((c = is.read(bt)) > 0){
									os.write(bt, 0, c); 
								 }
							 }
							 EditMemberActivity.this.image = target;
							 Bitmap bitmap = BitmapFactory.decodeFile(EditMemberActivity.this.image);
							 EditMemberActivity.this.imageMember.setImageBitmap(bitmap);
						 }
						 catch(Exception e){
						 }
					 }
				 }
				 else{
					 // With no stored match, only the name part of the suggestion goes into the
					 // field.
					 EditMemberActivity.this.txtFullName.setThreshold(100);
					 EditMemberActivity.this.txtFullName.setText(fullname);
				 }
				 // After 500 ms, message 1 lowers the threshold to 1 again, once the text set
				 // above has settled.
				 Message msg = new Message();
				 msg.what = 1;
				 EditMemberActivity.this.handler.sendMessageDelayed(msg, 500);	
			 }			 
		});
		this.btnMale = (RadioButton)findViewById(R.id.btnMale);
		this.btnFemale = (RadioButton)findViewById(R.id.btnFemale);
		// When the stored sex matches neither option (or is null, as for a new member), no button is
		// checked, and a save then stores female because male is not checked.
		if(this.getString(R.string.option_male).equals(this.member.getSex())){
			this.btnMale.setChecked(true);
		}
		else if(this.getString(R.string.option_female).equals(this.member.getSex())){
			this.btnFemale.setChecked(true);
		}
		// The calendar starts at today, so the picker opens on today's date unless the field holds
		// a date it can parse as yyyy-MM-dd.
		this.calendar = Calendar.getInstance(Locale.CHINA);
		this.dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		this.txtBirthday = (EditText)findViewById(R.id.txtBirthday);
		this.txtBirthday.setText(this.member.getBirthday());
		this.txtBirthday.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(EditMemberActivity.this.txtBirthday.getText().toString().trim().length() > 0){
					try{
						// An unparseable value is ignored, and the picker opens on whatever date
						// the calendar last held.
						Date birthday = EditMemberActivity.this.dateFormat.parse(EditMemberActivity.this.txtBirthday.getText().toString().trim());
						EditMemberActivity.this.calendar.setTime(birthday);
					}
					catch(Exception e){
					}
				}
				new DatePickerDialog(EditMemberActivity.this, new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year,int monthOfYear, int dayOfMonth){
						EditMemberActivity.this.calendar.set(Calendar.YEAR, year);
						// monthOfYear is zero-based, as Calendar.MONTH is, so it is stored
						// unchanged. For example, 1990, 0, 2 is written as "1990-01-02".
						EditMemberActivity.this.calendar.set(Calendar.MONTH, monthOfYear);
						EditMemberActivity.this.calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
						EditMemberActivity.this.txtBirthday.setText(EditMemberActivity.this.dateFormat.format(EditMemberActivity.this.calendar.getTime()));
					}
				}, EditMemberActivity.this.calendar.get(Calendar.YEAR), EditMemberActivity.this.calendar.get(Calendar.MONTH), EditMemberActivity.this.calendar.get(Calendar.DAY_OF_MONTH)).show();
			}
		});
		
		this.txtIdentityCardNumber = (EditText)findViewById(R.id.txtIdentityCardNumber);
		this.txtIdentityCardNumber.setText(this.member.getIdentityCardNumber());
		this.txtHealthInfo = (EditText)findViewById(R.id.txtHealthInfo);
		this.txtHealthInfo.setText(this.member.getHealthInfo());
		
		this.btnBrowseImages = (Button)findViewById(R.id.btnBrowseImages);
		this.btnBrowseImages.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();     
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);     
				// Request code 1 is the only code onActivityResult handles.
				EditMemberActivity.this.startActivityForResult(intent, 1);  
			}
		});
		
		this.imageMember = (ImageView)findViewById(R.id.imgMember);
		if(this.member.getImage() != null && this.member.getImage().length() > 0){
			try{
				Bitmap bitmap = BitmapFactory.decodeFile(this.member.getImage());
				this.imageMember.setImageBitmap(bitmap);
			}
			catch(Exception e){
			}
		}
		this.imageMember.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// The zoom screen shows the picked copy that is not yet saved in preference to the
				// stored picture.
				if(EditMemberActivity.this.image != null && EditMemberActivity.this.image.length() > 0){
					Bundle b = new Bundle();
					b.putString("Image", EditMemberActivity.this.image);
					Intent intent = new Intent(EditMemberActivity.this, ImageZoomActivity.class);
					intent.putExtras(b);     		       
					EditMemberActivity.this.startActivity(intent); 
				}
				else if(EditMemberActivity.this.member.getImage() != null && EditMemberActivity.this.member.getImage().length() > 0){
					Bundle b = new Bundle();
					b.putString("Image", EditMemberActivity.this.member.getImage());
					Intent intent = new Intent(EditMemberActivity.this, ImageZoomActivity.class);
					intent.putExtras(b);     		       
					EditMemberActivity.this.startActivity(intent); 
				}
			}
		});
		
		this.btnSave = (TextView)findViewById(R.id.btnSave);
		this.btnSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String fullname = EditMemberActivity.this.txtFullName.getText().toString().trim();
				// The checks run in this order: name, birthday, identity card number. The first
				// missing value shows its message and stops the save, but the fields checked
				// before it have already been written into member.
				if(fullname == null || fullname.length() == 0){
					new AlertDialog.Builder(EditMemberActivity.this).setCancelable(true).setMessage(R.string.string_notenterfullname).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();					
					return;
				}
				EditMemberActivity.this.member.setName(fullname);
				if(EditMemberActivity.this.btnMale.isChecked()){
					EditMemberActivity.this.member.setSex(EditMemberActivity.this.getString(R.string.option_male));
				}
				else{
					EditMemberActivity.this.member.setSex(EditMemberActivity.this.getString(R.string.option_female));
				}
				String birthday = EditMemberActivity.this.txtBirthday.getText().toString().trim();
				if(birthday == null || birthday.length() == 0){
					new AlertDialog.Builder(EditMemberActivity.this).setCancelable(true).setMessage(R.string.string_notenterbirthday).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();					
					return;
				}
				EditMemberActivity.this.member.setBirthday(birthday);
				String identityCardNumber = EditMemberActivity.this.txtIdentityCardNumber.getText().toString().trim();
				if(identityCardNumber == null || identityCardNumber.length() == 0){
					new AlertDialog.Builder(EditMemberActivity.this).setCancelable(true).setMessage(R.string.string_notenteridentitycardnumber).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();					
					return;
				}
				EditMemberActivity.this.member.setIdentityCardNumber(identityCardNumber);
				EditMemberActivity.this.member.setHealthInfo(EditMemberActivity.this.txtHealthInfo.getText().toString().trim());				
				// The old path is captured before image replaces it, so the save thread knows both
				// files.
				EditMemberActivity.this.oldImage = EditMemberActivity.this.member.getImage();
				if(EditMemberActivity.this.image != null && EditMemberActivity.this.image.length() > 0){
					EditMemberActivity.this.member.setImage(EditMemberActivity.this.image);
				}
				// The dialog cannot be cancelled, so the form waits for message 2. onDestroy uses
				// whether it is showing to tell that a save is still running.
				EditMemberActivity.this.progressDialog = ProgressDialog.show(EditMemberActivity.this, "", EditMemberActivity.this.getString(R.string.string_pleasewaitforsave), true, false);
				new Thread(){
					public void run(){
						if(memberId == 0){
							succeed = service.insertMember(member);
						}
						else{
							succeed = service.updateMember(member);
						}
						// On failure the member points back at its stored picture, and image still
						// names the unsaved copy for the handler or onDestroy to remove.
						if(!succeed){
							member.setImage(oldImage);
							oldImage = null;
						}
						else{
							// The old file is deleted only when a new picture replaced it; saving
							// without picking one keeps it.
							if(image != null && image.length() > 0 && oldImage != null && oldImage.length() > 0){
								try{
									File file = new File(oldImage);
									if(file.exists()){
										file.delete();
									}
								}
								catch(Exception e){
								}
								oldImage = null;
							}
						}
						Message msg = new Message();
						msg.what = 2;
						// Sending through handler brings the result back to the main thread, where
						// the dialogs are shown.
						handler.sendMessage(msg);
					}
				}.start();
			}
		});
		
		this.btnHelp = (TextView)findViewById(R.id.btnHelp);
		this.btnHelp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EditMemberActivity.this.helpView = EditMemberActivity.this.getLayoutInflater().inflate(R.layout.help, null);
				TextView txtHelp = (TextView)EditMemberActivity.this.helpView.findViewById(R.id.txtHelp);
				txtHelp.setText(EditMemberActivity.this.getString(R.string.help_editmember));
				DisplayMetrics dm = new DisplayMetrics();
				EditMemberActivity.this.getWindowManager().getDefaultDisplay().getMetrics(dm);
				EditMemberActivity.this.helpDialog = new Dialog(EditMemberActivity.this, R.style.helpdialog);
				EditMemberActivity.this.helpDialog.setCanceledOnTouchOutside(true);
				EditMemberActivity.this.helpDialog.setContentView(EditMemberActivity.this.helpView);
				Window win = EditMemberActivity.this.helpDialog.getWindow();
				WindowManager.LayoutParams params = win.getAttributes();
				// The help dialog takes 90% of the screen width and 80% of its height. On a
				// 1080x1920 screen that is 972 by 1536 pixels.
				params.width = (int) (0.9 * dm.widthPixels);
				params.height = (int) (0.8 * dm.heightPixels);
				win.setAttributes(params);
				EditMemberActivity.this.helpDialog.show();				
			}
		});
		
		// This first message 1 lowers the threshold after the member's name has been placed in the
		// field above.
		Message msg = new Message();
		msg.what = 1;
		this.handler.sendMessageDelayed(msg, 500);	
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {     
		// Only a gallery result with RESULT_OK is handled; a cancelled pick leaves image and the
		// preview unchanged.
		if(resultCode == RESULT_OK && requestCode == 1){
			try{
				Uri uri = data.getData();
						
				// Decoded from the content stream for the preview. The copy below reads the same
				// stream again.
				Bitmap bitmap;
				try(InputStream in = getContentResolver().openInputStream(uri)){
					bitmap = BitmapFactory.decodeStream(in);
				}
				
				Cursor cursor = this.getContentResolver().query(uri, null, null, null, null);
			    cursor.moveToFirst();
			    // The picture's display name gives the extension.
			    String source = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
			    cursor.close();
			    String ext = source.substring(source.lastIndexOf("."));
				
			    String path = this.getFilesDir().getAbsolutePath();
			    if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
			    	path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Traveller" + File.separator + ".Files";
			    }
			    File file = new File(path);
			    if(!file.exists()){
			    	file.mkdirs();
			    }
			    
			    // A random UUID name keeps each copy distinct from the others in the shared
			    // folder.
			    String target = path + File.separator + UUID.randomUUID().toString() + ext;
			    try(InputStream is = getContentResolver().openInputStream(uri); OutputStream os = new FileOutputStream(target)){
			    	byte[] bt = new byte[1024];
			    	int c;
			    	while((c = is.read(bt)) > 0){
			    		os.write(bt, 0, c); 
			    	}
			    }
			    
			    // Once the copy is complete, the previous unsaved copy goes, so repeated picks
			    // leave only one file.
			    if(this.image != null && this.image.length() > 0){
			    	File old = new File(this.image);
			    	if(old.exists()){
			    		old.delete();
			    	}
			    }
			    this.image = target;

				// The preview changes only after the copy and the field update succeed, so a
				// failed pick keeps the earlier preview and image.
				this.imageMember.setImageBitmap(bitmap);
			}
			catch(Exception e){
				// A missing uri, empty cursor, name without an extension or I/O error all end
				// here.
				new AlertDialog.Builder(this).setCancelable(true).setMessage(R.string.string_chooseimagefailed).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
					}
				}).show();
			}
		}  
	    // The superclass is called for every result, whether or not it was handled.
	    super.onActivityResult(requestCode, resultCode, data);     
	}
	
	@Override
	protected void onDestroy() {
		// When nothing was saved, the copied picture is removed so no unreferenced file remains. A
		// save still running (its dialog showing) keeps it and only its dialog is closed; the
		// handler deletes it if that save fails.
		if(this.progressDialog != null && this.progressDialog.isShowing()){
			this.progressDialog.dismiss();
		}
		else if(!this.succeed){
			if(this.image != null && this.image.length() > 0){
				try{
					File file = new File(this.image);
					if(file.exists()){
						file.delete();
					}
				}
				catch(Exception e){
				}
			}
		}
		super.onDestroy();
	}
	
}

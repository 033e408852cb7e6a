/*
 * Edits an existing insurance record or creates a new one through a form screen. onCreate reads
 * "ActionId" and "InsuranceId" from the launching intent, asks InsuranceService for the record,
 * builds a fresh one tied to the action id when none comes back, and copies its fields into the
 * text boxes. The save button checks the fields in form order, writing each accepted value into
 * the shared insurance object, then runs the insert or update on a background thread. That thread
 * reports back through the handler with message code 1, and the handler closes the progress dialog
 * and either shows a failure alert or finishes the screen. Both date fields open pickers that
 * share one calendar, and the help button shows a dialog sized to the display.
 */
package com.dorvotor.android.traveller.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.dorvotor.android.traveller.R;
import com.dorvotor.android.traveller.models.Insurance;
import com.dorvotor.android.traveller.services.InsuranceService;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class EditInsuranceActivity extends Activity {
	/**
	 * Stays 0 when the intent carries no extras; it is only used to tag a newly built Insurance.
	 */
	private int                 actionId = 0; 
	/**
	 * Chooses the save path: 0 inserts, any other value updates.
	 */
	private int                 insuranceId = 0;
	private InsuranceService    service = null;
	private Insurance           insurance = null;
	private TextView            btnSave = null;
	private TextView            btnHelp = null;
	private ProgressDialog      progressDialog = null;
	private Handler             handler = null;
	private EditText            txtName = null;
	private EditText            txtPolicyNumber = null;
	private EditText            txtApplicant = null;
	private EditText            txtInsurant = null;
	private EditText            txtStartTime = null;
	private EditText            txtEndTime = null;
	private EditText            txtPremium = null;
	private EditText            txtCompany = null;
	private EditText            txtTel = null;
	private Dialog              helpDialog = null;
	private View                helpView = null;
	/**
	 * Shared by both date pickers, so a picker opened on an empty field starts at whatever date
	 * the other picker last parsed or set, or at the current time if neither has run.
	 */
	private Calendar            calendar = null;
	private DateFormat          dateFormat = null;
	/**
	 * Written by the save thread before it sends its message and read by the handler when that
	 * message arrives.
	 */
	private Boolean     succeed = false;
	
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.editinsurance);
        
        Intent intent = getIntent();
		Bundle b = intent.getExtras();
		if (b != null) {
			// Bundle.getInt returns 0 for a missing key, so an absent id falls into the insert
			// path.
			actionId = b.getInt("ActionId");
			insuranceId = b.getInt("InsuranceId");
		}
		
		service = new InsuranceService(this);
		// A null result gets a new Insurance carrying only the action id; insuranceId keeps the
		// value read above, so the save still chooses update or insert by that id, not by whether
		// a record was found.
		insurance = service.getInsurance(insuranceId);
		if (insurance == null){
			insurance = new Insurance();
			insurance.setActionId(actionId);
		}
		
		// Built on the main thread in onCreate, so it binds to the main looper and handleMessage
		// runs where dialogs and finish may be called.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				// A destroyed screen (rotated or closed while the save ran) takes no answer.
				if (isDestroyed()) return;
				// Only code 1 is acted on, and it is the only code the save thread sends.
				if (msg.what == 1) {
					progressDialog.dismiss();
					// On failure the screen stays open with the entered values, so the user can
					// press save again.
					if (!succeed){
						new AlertDialog.Builder(EditInsuranceActivity.this)
										.setCancelable(true)	
										.setMessage(R.string.string_saveinsurancefailed)
										.setPositiveButton(R.string.button_ok,new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,int which) {
											}
										})
										.show();
					}
					else
						finish();
				}
				super.handleMessage(msg);
			}
		};
		
		txtName = (EditText)findViewById(R.id.txtName);
		txtName.setText(insurance.getName());
		
		txtPolicyNumber = (EditText)findViewById(R.id.txtPolicyNumber);
		txtPolicyNumber.setText(insurance.getPolicyNumber());
		
		txtApplicant = (EditText)findViewById(R.id.txtApplicant);
		txtApplicant.setText(insurance.getApplicant());
		
		txtInsurant = (EditText)findViewById(R.id.txtInsurant);
		txtInsurant.setText(insurance.getInsurant());

		calendar = Calendar.getInstance(Locale.CHINA);
		// Uses the default locale, producing a four-digit year and two-digit month and day joined
		// by dashes; saving stores the field text as it stands.
		dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		txtStartTime = (EditText) findViewById(R.id.txtStartTime);	
		txtStartTime.setText(insurance.getStartTime());
		txtStartTime.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Non-blank field text seeds the picker's starting date; text that fails to parse
				// is ignored and the calendar keeps its previous value.
				if (txtStartTime.getText().toString().trim().length() > 0){
					Date startTime;
					try {
						startTime = dateFormat.parse(txtStartTime.getText().toString().trim());
						calendar.setTime(startTime);
					} catch (Exception e) {
					}		
				}
				// Calendar.MONTH and the picker's month are both zero-based, so the value passes
				// through unchanged.
				new DatePickerDialog(EditInsuranceActivity.this,
						new DatePickerDialog.OnDateSetListener() {
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {
								// The chosen date is written into the shared calendar before it is
								// formatted, which is why the next picker opened on an empty field
								// starts there.
								calendar.set(Calendar.YEAR, year);
								calendar.set(Calendar.MONTH, monthOfYear);
								calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
								txtStartTime.setText(dateFormat.format(calendar.getTime()));
							}
						}, calendar.get(Calendar.YEAR), calendar
								.get(Calendar.MONTH), calendar
								.get(Calendar.DAY_OF_MONTH)).show();
			}		
		});
		
		txtEndTime = (EditText) findViewById(R.id.txtEndTime);			
		txtEndTime.setText(insurance.getEndTime());
		// Same flow as the start date, sharing the same calendar and format.
		txtEndTime.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				if (txtEndTime.getText().toString().trim().length() > 0){
					Date endTime;
					try {
						endTime = dateFormat.parse(txtEndTime.getText().toString().trim());
						calendar.setTime(endTime);
					} catch (Exception e) {
					}		
				}
				new DatePickerDialog(EditInsuranceActivity.this,
						new DatePickerDialog.OnDateSetListener() {
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {
								calendar.set(Calendar.YEAR, year);
								calendar.set(Calendar.MONTH, monthOfYear);
								calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
								txtEndTime.setText(dateFormat.format(calendar.getTime()));
							}
						}, calendar.get(Calendar.YEAR), calendar
								.get(Calendar.MONTH), calendar
								.get(Calendar.DAY_OF_MONTH)).show();
			}		
		});
		
		txtPremium = (EditText)findViewById(R.id.txtPremium);
		// The premium is shown with two decimals and a point in every locale, so 12.5 appears as
		// "12.50" and saving can read it back. A null premium
		// leaves the field empty.
		if (insurance.getPremium() != null)
			txtPremium.setText(String.format(Locale.US, "%.2f", insurance.getPremium()));
		
		txtCompany = (EditText)findViewById(R.id.txtCompany);
		txtCompany.setText(insurance.getCompany());	
		
		txtTel = (EditText)findViewById(R.id.txtTel);
		txtTel.setText(insurance.getTel());
		
		btnSave = (TextView)findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Every field check below follows one pattern: trim the text, and when it is empty
				// show its own alert and return; fields accepted before the failing one are
				// already written into insurance and stay there until the next attempt overwrites
				// them.
				String name = txtName.getText().toString().trim();
				if (name == null || name.length() == 0){
					new AlertDialog.Builder(EditInsuranceActivity.this)
                    				.setCancelable(true)	
                    				.setMessage(R.string.string_notentername)
                    				.setPositiveButton(R.string.button_ok,new DialogInterface.OnClickListener() {
                    					public void onClick(DialogInterface dialog,int which) {
                    					}
                    				})
                    				.show();	
					return;
				}
				// Each value is stored only after its own check passes, so the insurance object
				// reaches the service only once every field has passed.
				insurance.setName(name);
				
				String policyNumber = txtPolicyNumber.getText().toString().trim();
				if (policyNumber == null || policyNumber.length() == 0){
					new AlertDialog.Builder(EditInsuranceActivity.this)
                    				.setCancelable(true)	
                    				.setMessage(R.string.string_notenterpolicynumber)
                    				.setPositiveButton(R.string.button_ok,new DialogInterface.OnClickListener() {
                    					public void onClick(DialogInterface dialog,int which) {
                    					}
                    				})
                    				.show();	
					return;
				}
				insurance.setPolicyNumber(policyNumber);
				
				String applicant = txtApplicant.getText().toString().trim();
				if (applicant == null || applicant.length() == 0){
					new AlertDialog.Builder(EditInsuranceActivity.this)
                    				.setCancelable(true)	
                    				.setMessage(R.string.string_notenterapplicant)
                    				.setPositiveButton(R.string.button_ok,new DialogInterface.OnClickListener() {
                    					public void onClick(DialogInterface dialog,int which) {
                    					}
                    				})
                    				.show();	
					return;
				}
				insurance.setApplicant(applicant);
				
				String insurant = txtInsurant.getText().toString().trim();
				if (insurant == null || insurant.length() == 0){
					new AlertDialog.Builder(EditInsuranceActivity.this)
                    				.setCancelable(true)	
                    				.setMessage(R.string.string_notenterinsurant)
                    				.setPositiveButton(R.string.button_ok,new DialogInterface.OnClickListener() {
                    					public void onClick(DialogInterface dialog,int which) {
                    					}
                    				})
                    				.show();	
					return;
				}
				insurance.setInsurant(insurant);
				
				String startTime = txtStartTime.getText().toString().trim();
				if (startTime == null || startTime.length() == 0){
					new AlertDialog.Builder(EditInsuranceActivity.this)
                    				.setCancelable(true)	
                    				.setMessage(R.string.string_notenterstarttime)
                    				.setPositiveButton(R.string.button_ok,new DialogInterface.OnClickListener() {
                    					public void onClick(DialogInterface dialog,int which) {
                    					}
                    				})
                    				.show();	
					return;
				}
				// The date text is saved as typed or picked; it is not parsed here, and no order
				// between start and end is checked.
				insurance.setStartTime(startTime);
				
				String endTime = txtEndTime.getText().toString().trim();
				if (endTime == null || endTime.length() == 0){
					new AlertDialog.Builder(EditInsuranceActivity.this)
                    				.setCancelable(true)	
                    				.setMessage(R.string.string_notenterendtime)
                    				.setPositiveButton(R.string.button_ok,new DialogInterface.OnClickListener() {
                    					public void onClick(DialogInterface dialog,int which) {
                    					}
                    				})
                    				.show();	
					return;
				}
				insurance.setEndTime(endTime);
				
				// The empty check comes before parsing because new BigDecimal cannot take an empty
				// string; text that is no number (a lone "." or "12,5") gets the same message.
				BigDecimal premium = null;
				try {
					if (txtPremium.getText().toString().trim().length() > 0)
						premium = new BigDecimal(txtPremium.getText().toString().trim());
				} catch (NumberFormatException e) {
				}
				// Covers both an empty field and text that BigDecimal rejected.
				if (premium == null){
					new AlertDialog.Builder(EditInsuranceActivity.this)
								.setCancelable(true)	
		                    	.setMessage(R.string.string_notenterpremium)
 				    			.setPositiveButton(R.string.button_ok,new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int which) {
									}
								})
								.show();	
					return;
				}
				// compareTo ignores scale, so "0", "0.00" and "-1.5" are all rejected here, while
				// "0.01" passes.
				if (premium.compareTo(BigDecimal.ZERO) <= 0){
					new AlertDialog.Builder(EditInsuranceActivity.this)
					.setCancelable(true)	
                    .setMessage(R.string.string_premiumnotgreaterthanzero)
		    			.setPositiveButton(R.string.button_ok,new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
							}
						})
						.show();	
					return;
				}		
				// The BigDecimal keeps the scale it was typed with, so "12.5" is stored with one
				// decimal even though the form shows two when it reloads.
				insurance.setPremium(premium);
	
				String company = txtCompany.getText().toString().trim();
				if (company == null || company.length() == 0){
					new AlertDialog.Builder(EditInsuranceActivity.this)
                    				.setCancelable(true)	
                    				.setMessage(R.string.string_notentercompany)
                    				.setPositiveButton(R.string.button_ok,new DialogInterface.OnClickListener() {
                    					public void onClick(DialogInterface dialog,int which) {
                    					}
                    				})
                    				.show();	
					return;
				}
				insurance.setCompany(company);
				
				String tel = txtTel.getText().toString().trim();
				if (tel == null || tel.length() == 0){
					new AlertDialog.Builder(EditInsuranceActivity.this)
					.setCancelable(true)	
                    .setMessage(R.string.string_notentertel)
		    			.setPositiveButton(R.string.button_ok,new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
							}
						})
						.show();	
					return;
				}			
				insurance.setTel(tel);
				
				// Indeterminate and not cancelable, so the back key cannot dismiss it; only the
				// handler or onDestroy closes it.
				progressDialog = ProgressDialog.show(EditInsuranceActivity.this,"", getString(R.string.string_pleasewaitforsave),true, false);
				// The service call runs off the main thread; the thread reads the insurance object
				// filled in above and writes only succeed.
				Thread thread = new Thread() {		
					public void run() {
						// An id of 0 means the screen was opened without an existing record, so
						// the filled object is inserted; any other id updates.
						if (insuranceId == 0)
							succeed = service.insertInsurance(insurance);
						else
							succeed = service.updateInsurance(insurance);
						// The message is sent only after succeed has been assigned, so the handler
						// sees the result of this save.
						Message msg = new Message();
						msg.what = 1;
						handler.sendMessage(msg);
					}
				};
				thread.start();
			}
		});
		
		// Shows fixed help text in a styled dialog that closes on a touch outside it.
		btnHelp = (TextView)findViewById(R.id.btnHelp);
		btnHelp.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// The view and dialog are rebuilt on every click, so each press shows a fresh
				// dialog with the same text.
				helpView = getLayoutInflater().inflate(R.layout.help, null);
				TextView txtHelp = (TextView)helpView.findViewById(R.id.txtHelp);
				txtHelp.setText(getString(R.string.help_editinsurance));
				DisplayMetrics dm = new DisplayMetrics();
				// Reads the display size so the dialog can be sized relative to the screen.
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				
				helpDialog = new Dialog(EditInsuranceActivity.this,R.style.helpdialog);
				helpDialog.setCanceledOnTouchOutside(true);
				helpDialog.setContentView(helpView);
				Window win = helpDialog.getWindow();
				WindowManager.LayoutParams params = win.getAttributes();
				// Sets the dialog to 90% of the display width and 80% of its height; a 1080 by
				// 1920 pixel display gives 972 by 1536, with the casts truncating any fraction.
				params.width = (int)(dm.widthPixels * 0.9);
				params.height = (int)(dm.heightPixels * 0.8);
				win.setAttributes(params);
				helpDialog.show();
			}
		});
	}
	
	/**
	 * Closing the dialog here keeps it from outliving the activity window it was shown in.
	 */
	@Override
	protected void onDestroy() {
		// A save still running answers no more (see the handler), so its dialog goes with the screen.
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		super.onDestroy();
	}
}

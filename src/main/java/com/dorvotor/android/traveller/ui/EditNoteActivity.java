/*
 * Edits one note of an action, or creates one. onCreate loads the note named by the "NoteId"
 * extra, or makes a new one under "ActionId", and shows its description. Save rejects an empty
 * description, then inserts the note when noteId is 0 and updates it otherwise, on a background
 * thread. That thread sets succeed and sends message 1. On the main thread, the handler closes the
 * progress dialog and either finishes the screen or shows a failure dialog, leaving the text in
 * place for another try.
 */
package com.dorvotor.android.traveller.ui;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.EditText;
import android.widget.TextView;

import com.dorvotor.android.traveller.R;
import com.dorvotor.android.traveller.models.Note;
import com.dorvotor.android.traveller.services.NoteService;

public class EditNoteActivity extends Activity {
	
	private int actionId = 0;
	private int noteId = 0;
	private NoteService service = null;
	
	private Note note = null;
	private TextView btnSave = null;
	private TextView btnHelp = null;
	private ProgressDialog progressDialog = null;
	/**
	 * Receives only message 1, which is sent once per save.
	 */
	private Handler handler = null;
	
	private EditText txtDescription = null;
	
    private Dialog helpDialog = null;
    private View helpView = null;
	
	/**
	 * Set on the save thread before message 1 is sent, then read by the handler.
	 */
	private Boolean succeed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.editnote);
		
		Intent intent = this.getIntent();
		Bundle b = intent.getExtras();
		if(b != null){
			this.actionId = b.getInt("ActionId");
			this.noteId = b.getInt("NoteId");
		}
		
		this.service = new NoteService(this);		
		this.note = this.service.getNote(noteId);
		// A new note keeps the action id, so an insert attaches it to that action.
		if(this.note == null){
			this.note = new Note();
			this.note.setActionId(this.actionId);
		}
		
		this.handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(msg.what == 1){
					progressDialog.dismiss();
					if(!succeed){
						new AlertDialog.Builder(EditNoteActivity.this).setCancelable(true).setMessage(R.string.string_savenotefailed).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int which){
							}
						}).show();
					}
					else{
						EditNoteActivity.this.finish();
					}
				}
				super.handleMessage(msg);
			}
		};
		
		this.txtDescription = (EditText)findViewById(R.id.txtDescription);
		this.txtDescription.setText(this.note.getDescription());
		
		this.btnSave = (TextView)findViewById(R.id.btnSave);
		this.btnSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String description = EditNoteActivity.this.txtDescription.getText().toString().trim();
				// Trimming turns input made only of spaces into an empty string, so it is rejected
				// like empty input.
				if(description == null || description.length() == 0){
					new AlertDialog.Builder(EditNoteActivity.this).setCancelable(true).setMessage(R.string.string_notenternote).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();					
					return;
				}
				EditNoteActivity.this.note.setDescription(description);
				// The dialog cannot be cancelled and stays up until the handler dismisses it on
				// message 1.
				EditNoteActivity.this.progressDialog = ProgressDialog.show(EditNoteActivity.this, "", EditNoteActivity.this.getString(R.string.string_pleasewaitforsave), true, false);
				new Thread(){
					public void run(){
						if(noteId == 0){
							succeed = service.insertNote(note);
						}
						else{
							succeed = service.updateNote(note);
						}
						Message msg = new Message();
						msg.what = 1;
						handler.sendMessage(msg);
					}
				}.start();
			}
		});
		
		this.btnHelp = (TextView)findViewById(R.id.btnHelp);
		this.btnHelp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EditNoteActivity.this.helpView = EditNoteActivity.this.getLayoutInflater().inflate(R.layout.help, null);
				TextView txtHelp = (TextView)EditNoteActivity.this.helpView.findViewById(R.id.txtHelp);
				txtHelp.setText(EditNoteActivity.this.getString(R.string.help_editnote));
				DisplayMetrics dm = new DisplayMetrics();
				EditNoteActivity.this.getWindowManager().getDefaultDisplay().getMetrics(dm);
				EditNoteActivity.this.helpDialog = new Dialog(EditNoteActivity.this, R.style.helpdialog);
				EditNoteActivity.this.helpDialog.setCanceledOnTouchOutside(true);
				EditNoteActivity.this.helpDialog.setContentView(EditNoteActivity.this.helpView);
				Window win = EditNoteActivity.this.helpDialog.getWindow();
				WindowManager.LayoutParams params = win.getAttributes();
				// The help dialog is sized to 90% of the screen width and 80% of its height; for
				// example, a 720x1280 screen gives 648 by 1024 pixels.
				params.width = (int) (0.9 * dm.widthPixels);
				params.height = (int) (0.8 * dm.heightPixels);
				win.setAttributes(params);
				EditNoteActivity.this.helpDialog.show();				
			}
		});
	}

}

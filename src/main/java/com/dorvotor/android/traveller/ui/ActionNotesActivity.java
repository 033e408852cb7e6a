/*
 * Lists the notes of one action, chosen by the ActionId extra, as rows with a running number and a
 * description, and lets the user add, open or delete them. Loading and deleting run on background
 * threads that post a message (what 1 for load, 2 for delete) to handlerProgressDialog. On the
 * main thread that handler dismisses the progress dialog, attaches the adapter or shows an error,
 * and reloads after a successful delete. The maps list is shared by the loader thread, the adapter
 * and the click handlers, which read NoteId by row position. onResume starts a load each time the
 * screen comes forward.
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
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dorvotor.android.traveller.R;
import com.dorvotor.android.traveller.models.Note;
import com.dorvotor.android.traveller.services.NoteService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Action notes activity.
 */
public class ActionNotesActivity extends Activity {

    /**
     * Read once from the launching intent in onCreate, then passed to the note service and to the
     * add screen.
     */
    private int actionId = 0; // Action id

    private NoteService service = null; // Note service class

    private TextView btnAdd = null; // Toolbar add button
    private TextView btnHelp = null; // Toolbar help button
    private Dialog helpDialog = null; // Help dialog
    private View helpView = null; // Help view

    private ListView listNote = null; // Note list

    /**
     * Whether this dialog is showing also serves as the "work in progress" flag that loadNotes and
     * onDestroy check.
     */
    private ProgressDialog progressDialog = null; // Progress dialog
    private Handler handlerProgressDialog = null; // Progress dialog handler

    /**
     * Rebuilt by each load; row i of the list view is maps.get(i), holding NoteId, txtNum and
     * txtDescription.
     */
    private List<Map<String, Object>> maps = null; // List map items
    private SimpleAdapter simpleAdapter = null; // List simple Adapter

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.actionnotes);

        // Get action id
        Intent intent = this.getIntent();
        // The intent must carry an extras bundle; getInt yields 0 when ActionId is absent from it.
        this.actionId = intent.getExtras().getInt("ActionId");

        // Create note service
        this.service = new NoteService(this);

        // Create toolbar add button
        this.btnAdd = (TextView) findViewById(R.id.btnAdd);
        // Opens the edit screen with only ActionId, so it starts a new note for this action.
        this.btnAdd.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                Bundle b = new Bundle();
                b.putInt("ActionId", ActionNotesActivity.this.actionId);
                Intent intent = new Intent(ActionNotesActivity.this, EditNoteActivity.class);
                intent.putExtras(b);
                ActionNotesActivity.this.startActivity(intent);
            }
        });

        // Create toolbar help button
        this.btnHelp = (TextView) findViewById(R.id.btnHelp);
        this.btnHelp.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // Create help view
                ActionNotesActivity.this.helpView = ActionNotesActivity.this.getLayoutInflater().inflate(R.layout.help,
                        null);
                TextView txtHelp = (TextView) ActionNotesActivity.this.helpView.findViewById(R.id.txtHelp);
                txtHelp.setText(ActionNotesActivity.this.getString(R.string.help_actionnotes));

                // Get screen width&height
                DisplayMetrics dm = new DisplayMetrics();
                ActionNotesActivity.this.getWindowManager().getDefaultDisplay().getMetrics(dm);

                // Create help dialog
                ActionNotesActivity.this.helpDialog = new Dialog(ActionNotesActivity.this, R.style.helpdialog);
                ActionNotesActivity.this.helpDialog.setCanceledOnTouchOutside(true);

                // Show help dialog
                ActionNotesActivity.this.helpDialog.setContentView(ActionNotesActivity.this.helpView);
                Window win = ActionNotesActivity.this.helpDialog.getWindow();
                WindowManager.LayoutParams params = win.getAttributes();
                // For a 1080 by 1920 pixel screen the help dialog becomes 972 by 1536 pixels, that
                // is 90% of the width and 80% of the height.
                params.width = (int) (dm.widthPixels * 0.90);
                params.height = (int) (dm.heightPixels * 0.8);
                win.setAttributes(params);
                ActionNotesActivity.this.helpDialog.show();
            }
        });

        // Create note list
        this.listNote = (ListView) findViewById(R.id.listNote);
        this.listNote.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // arg2 is the row's position and indexes maps; only NoteId goes to the edit screen.
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

                // Get note id
                int noteId = Integer.valueOf(ActionNotesActivity.this.maps.get(arg2).get("NoteId").toString());

                Bundle b = new Bundle();
                b.putInt("NoteId", noteId);
                Intent intent = new Intent(ActionNotesActivity.this, EditNoteActivity.class);
                intent.putExtras(b);
                ActionNotesActivity.this.startActivity(intent);

            }

        });
        // Its single entry has item id 0, which onContextItemSelected treats as delete.
        this.listNote.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

                // Display menu
                menu.setHeaderTitle(R.string.title_pleasechoose);

                String strDelete = ActionNotesActivity.this.getString(R.string.menu_delete);

                menu.add(0, 0, 0, strDelete);
            }

        });

        // Create progress dialog handler
        this.handlerProgressDialog = new Handler() {

            public void handleMessage(Message msg) {

                // A destroyed screen (rotated or closed while a worker ran) takes no answer.
                if (ActionNotesActivity.this.isDestroyed()) {
                    return;
                }

                if (msg.what == 1) { // Load

                    // An empty result leaves the list blank, since loadNotes detached the old
                    // adapter before starting.
                    if (!ActionNotesActivity.this.maps.isEmpty()) {
                        ActionNotesActivity.this.listNote.setAdapter(ActionNotesActivity.this.simpleAdapter);
                    }
                    // Dismissing here clears the guard in loadNotes, so a later resume can load
                    // again.
                    ActionNotesActivity.this.progressDialog.dismiss();

                    String errorText = msg.getData().getString("ErrorText");
                    // The worker stores either the failure string or the literal "" under
                    // ErrorText, and only the failure case opens this alert.
                    if (errorText != "") {
                        new AlertDialog.Builder(ActionNotesActivity.this).setCancelable(true).setMessage(errorText)
                                .setPositiveButton(R.string.button_ok, new Dialog.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int which) {

                                    }

                                }).show();
                    }

                }
                else if (msg.what == 2) { // Delete

                    // This is dismissed before loadNotes below, which would otherwise return at
                    // once because the dialog is showing.
                    ActionNotesActivity.this.progressDialog.dismiss();

                    String errorText = msg.getData().getString("ErrorText");
                    if (errorText != "") {

                        new AlertDialog.Builder(ActionNotesActivity.this).setCancelable(true).setMessage(errorText)
                                .setPositiveButton(R.string.button_ok, new Dialog.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int which) {

                                    }

                                }).show();
                    }
                    else {
                        // The list is reloaded only after a successful delete; a failed delete
                        // leaves the list unchanged.
                        ActionNotesActivity.this.loadNotes();
                    }

                }

                super.handleMessage(msg);
            }
        };

    }

    @Override
    protected void onResume() {

        // Load notes
        this.loadNotes();

        super.onResume();
    }

    @Override
    protected void onDestroy() {

        // A worker still running answers no more (see the handler), so its dialog goes with the
        // screen.
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }

        super.onDestroy();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean ret = false;

        int mi = item.getItemId();
        switch (mi) {
            case 0: // Delete

                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

                // SimpleAdapter uses the row position as the item id, so info.id indexes maps.
                int noteId = Integer.valueOf(this.maps.get((int) info.id).get("NoteId").toString());

                this.deleteNote(noteId);

                ret = true;
                break;
            default:
                ret = super.onContextItemSelected(item);
                break;
        }

        return ret;
    }

    public void onFailedToReceiveAd(Object arg0) {

    }

    public void onPlayFinish() {

    }

    public void onReceiveAd(Object arg0) {

    }

    /**
     * Load notes.
     */
    private void loadNotes() {

        // A load still running (its dialog showing) answers for this resume too.
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            return;
        }

        // Shown as indeterminate and not cancelable, so only the handler or onDestroy closes it.
        this.progressDialog = ProgressDialog.show(this, "", this.getString(R.string.string_pleasewaitforloadnotes),
                true, false);

        if (this.simpleAdapter != null) {
            // The list view is detached from the old adapter before the worker replaces the list
            // behind it.
            this.listNote.setAdapter(null);
        }

        new Thread() {

            @Override
            public void run() {

                // Load notes
                if (ActionNotesActivity.this.maps != null) {
                    ActionNotesActivity.this.maps.clear();
                    ActionNotesActivity.this.maps = null;
                }
                ActionNotesActivity.this.maps = new ArrayList<Map<String, Object>>();
                // A null result becomes the load-failure message, while an empty list is a normal,
                // empty result.
                List<Note> notes = ActionNotesActivity.this.service.getActionNotes(ActionNotesActivity.this.actionId);
                if (notes != null) {

                    // Get notes
                    for (Note note : notes) {
                        int noteId = note.getNoteId();
                        String description = note.getDescription();

                        // Create item
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("NoteId", noteId);
                        // The size is read before the add, so numbering is 1-based in service
                        // order: the first note gets 1 and the third gets 3.
                        map.put("txtNum", ActionNotesActivity.this.maps.size() + 1);
                        map.put("txtDescription", description);
                        ActionNotesActivity.this.maps.add(map);
                    }
                }

                // Create list adapter
                ActionNotesActivity.this.simpleAdapter = new SimpleAdapter(ActionNotesActivity.this,
                        ActionNotesActivity.this.maps, R.layout.listitem5, new String[] { "txtNum", "txtDescription" },
                        new int[] { R.id.txtNum, R.id.txtDescription });

                // Create data
                Bundle data = new Bundle();
                if (notes == null) {
                    data.putString("ErrorText", ActionNotesActivity.this.getString(R.string.string_loadnotesfailed));
                }
                else {
                    data.putString("ErrorText", "");
                }

                // Create message
                Message msg = new Message();
                // Code 1 marks this as a load result for the handler.
                msg.what = 1;
                msg.setData(data);

                // Send message
                ActionNotesActivity.this.handlerProgressDialog.sendMessage(msg);

            }

        }.start();

    }

    /**
     * Delete note.
     * 
     * @param noteId
     *            Note id
     */
    private void deleteNote(int noteId) {

        // Copied into a final local so the listener and thread below can capture it.
        final int f_noteId = noteId;

        // The delete runs only after the user confirms with Yes; No just closes the dialog.
        new AlertDialog.Builder(ActionNotesActivity.this).setCancelable(true).setMessage(
                R.string.string_deletenoteconfirm).setPositiveButton(R.string.button_yes, new Dialog.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                // Shown before the thread starts, so the handler for message 2 always has a dialog
                // to dismiss.
                ActionNotesActivity.this.progressDialog = ProgressDialog.show(ActionNotesActivity.this, "",
                        ActionNotesActivity.this.getString(R.string.string_pleasewaitfordeletenote), true, false);

                new Thread() {

                    @Override
                    public void run() {

                        // Delete note
                        Boolean succeed = ActionNotesActivity.this.service.deleteNote(f_noteId);
                        Bundle data = new Bundle();
                        if (succeed == false) {
                            data.putString("ErrorText",
                                    ActionNotesActivity.this.getString(R.string.string_deletenotefailed));
                        }
                        else {
                            data.putString("ErrorText", "");
                        }

                        // Create message
                        Message msg = new Message();
                        // Code 2 makes the handler show the error or reload the notes.
                        msg.what = 2;
                        msg.setData(data);

                        // Send message
                        ActionNotesActivity.this.handlerProgressDialog.sendMessage(msg);
                    }
                }.start();

            }

        }).setNegativeButton(R.string.button_no, null).show();

    }

}

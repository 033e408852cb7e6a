/*
 * Shows the members of one action, chosen by the ActionId extra, as rows with a thumbnail, a name
 * and a "sex,age,ID number" line, and lets the user add, open or delete them. Loading and deleting
 * run on background threads, and each worker posts a message (what 1 for load, 2 for delete) to
 * handlerProgressDialog. On the main thread that handler dismisses the progress dialog, attaches
 * the adapter or shows an error, and reloads the list after a successful delete. The maps list is
 * shared by the loader thread that rebuilds it, the adapter built over it and the click handlers
 * that read MemberId by row position. onResume starts a load each time the screen comes forward,
 * so returning from the edit screen refreshes the list.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dorvotor.android.traveller.R;
import com.dorvotor.android.traveller.models.Member;
import com.dorvotor.android.traveller.services.MemberService;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Action members activity.
 */
public class ActionMembersActivity extends Activity {

    /**
     * Read once from the launching intent in onCreate, then passed to the member service and to
     * the add screen.
     */
    private int actionId = 0; // Action id

    private MemberService service = null; // Member service class

    private TextView btnAdd = null; // Toolbar add button
    private TextView btnHelp = null; // Toolbar help button
    private Dialog helpDialog = null; // Help dialog
    private View helpView = null; // Help view

    private ListView listMember = null; // Member list

    /**
     * Whether this dialog is showing also serves as the "work in progress" flag that loadMembers
     * and onDestroy check.
     */
    private ProgressDialog progressDialog = null; // Progress dialog
    private Handler handlerProgressDialog = null; // Progress dialog handler

    /**
     * Replaced with a new list by each load; row i of the list view is maps.get(i), holding
     * MemberId, imgThumb, txtName and txtDescription.
     */
    private List<Map<String, Object>> maps = null; // List map items
    private SimpleAdapter simpleAdapter = null; // List simple Adapter

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.actionmembers);

        // Get action id
        Intent intent = this.getIntent();
        // The intent must carry an extras bundle; getInt yields 0 when ActionId is absent from it.
        this.actionId = intent.getExtras().getInt("ActionId");

        // Create member service
        this.service = new MemberService(this);

        // Create toolbar add button
        this.btnAdd = (TextView) findViewById(R.id.btnAdd);
        // Opens the edit screen with only ActionId, so it starts a new member for this action.
        this.btnAdd.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Bundle b = new Bundle();
                b.putInt("ActionId", ActionMembersActivity.this.actionId);
                Intent intent = new Intent(ActionMembersActivity.this, EditMemberActivity.class);
                intent.putExtras(b);
                ActionMembersActivity.this.startActivity(intent);
            }
        });

        // Create toolbar help button
        this.btnHelp = (TextView) findViewById(R.id.btnHelp);
        this.btnHelp.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // Create help view
                ActionMembersActivity.this.helpView = ActionMembersActivity.this.getLayoutInflater().inflate(
                        R.layout.help, null);
                TextView txtHelp = (TextView) ActionMembersActivity.this.helpView.findViewById(R.id.txtHelp);
                txtHelp.setText(ActionMembersActivity.this.getString(R.string.help_actionmembers));

                // Get screen width&height
                DisplayMetrics dm = new DisplayMetrics();
                // The screen size is read on each tap, so the help dialog follows the current
                // orientation.
                ActionMembersActivity.this.getWindowManager().getDefaultDisplay().getMetrics(dm);

                // Create help dialog
                ActionMembersActivity.this.helpDialog = new Dialog(ActionMembersActivity.this, R.style.helpdialog);
                ActionMembersActivity.this.helpDialog.setCanceledOnTouchOutside(true);

                // Show help dialog
                ActionMembersActivity.this.helpDialog.setContentView(ActionMembersActivity.this.helpView);
                Window win = ActionMembersActivity.this.helpDialog.getWindow();
                WindowManager.LayoutParams params = win.getAttributes();
                // For a 1080 by 1920 pixel screen the dialog becomes 972 by 1536 pixels, that is
                // 90% of the width and 80% of the height.
                params.width = (int) (dm.widthPixels * 0.90);
                params.height = (int) (dm.heightPixels * 0.8);
                win.setAttributes(params);
                ActionMembersActivity.this.helpDialog.show();
            }
        });

        // Create member list
        this.listMember = (ListView) findViewById(R.id.listMember);
        this.listMember.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // arg2 is the clicked row's position, which indexes maps in the order the loader
            // filled it; only MemberId goes to the edit screen, with no ActionId.
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

                // Get member id
                int memberId = Integer.valueOf(ActionMembersActivity.this.maps.get(arg2).get("MemberId").toString());

                Bundle b = new Bundle();
                b.putInt("MemberId", memberId);
                Intent intent = new Intent(ActionMembersActivity.this, EditMemberActivity.class);
                intent.putExtras(b);
                ActionMembersActivity.this.startActivity(intent);

            }

        });
        // The menu holds a single entry with item id 0, which onContextItemSelected treats as
        // delete.
        this.listMember.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

                // Display menu
                menu.setHeaderTitle(R.string.title_pleasechoose);

                String strDelete = ActionMembersActivity.this.getString(R.string.menu_delete);

                menu.add(0, 0, 0, strDelete);
            }

        });

        // Create progress dialog handler
        this.handlerProgressDialog = new Handler() {

            // Runs on the main thread that created the handler in onCreate, so it may touch views
            // the worker threads must not touch.
            public void handleMessage(Message msg) {

                // A destroyed screen (rotated or closed while a worker ran) takes no answer.
                if (ActionMembersActivity.this.isDestroyed()) {
                    return;
                }

                if (msg.what == 1) { // Load

                    // On an empty result no adapter is attached, so the list stays blank because
                    // loadMembers detached the old adapter before starting.
                    if (!ActionMembersActivity.this.maps.isEmpty()) {
                        ActionMembersActivity.this.listMember.setAdapter(ActionMembersActivity.this.simpleAdapter);
                    }
                    // Dismissing here also clears the guard in loadMembers, so a later resume can
                    // start a new load.
                    ActionMembersActivity.this.progressDialog.dismiss();

                    String errorText = msg.getData().getString("ErrorText");
                    // The worker stores either the failure string or the literal "" under
                    // ErrorText, and only the failure case opens this alert, whose OK button just
                    // closes it.
                    if (errorText != "") {
                        new AlertDialog.Builder(ActionMembersActivity.this).setCancelable(true).setMessage(errorText)
                                .setPositiveButton(R.string.button_ok, new Dialog.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int which) {

                                    }

                                }).show();
                    }

                }
                else if (msg.what == 2) { // Delete

                    // This is dismissed before the reload below, because loadMembers returns at
                    // once while the dialog is still showing.
                    ActionMembersActivity.this.progressDialog.dismiss();

                    String errorText = msg.getData().getString("ErrorText");
                    if (errorText != "") {

                        new AlertDialog.Builder(ActionMembersActivity.this).setCancelable(true).setMessage(errorText)
                                .setPositiveButton(R.string.button_ok, new Dialog.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int which) {

                                    }

                                }).show();
                    }
                    else {
                        // The list is reloaded only after a successful delete, so the removed row
                        // disappears; a failed delete leaves the list as it was.
                        ActionMembersActivity.this.loadMembers();
                    }

                }

                super.handleMessage(msg);
            }
        };

    }

    /**
     * Returning from EditMemberActivity also passes through here, so new or edited members appear.
     */
    @Override
    protected void onResume() {

        // Load members
        this.loadMembers();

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

                // SimpleAdapter reports each row's position as its id, so info.id can index maps
                // directly.
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

                int memberId = Integer.valueOf(this.maps.get((int) info.id).get("MemberId").toString());

                this.deleteMember(memberId);

                // Returning true marks the item as handled; the actual delete waits for the user's
                // confirmation in deleteMember.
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
     * Load members.
     */
    private void loadMembers() {

        // A load still running (its dialog showing) answers for this resume too.
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            return;
        }

        // Shown as indeterminate and not cancelable, so only the handler or onDestroy can close
        // it.
        this.progressDialog = ProgressDialog.show(this, "",
                this.getString(R.string.string_pleasewaitforloadmembers), true, false);

        if (this.simpleAdapter != null) {
            // The list view is detached from the old adapter before the worker clears and replaces
            // the list behind it.
            this.listMember.setAdapter(null);
        }

        new Thread() {

            @Override
            public void run() {

                // Load members
                if (ActionMembersActivity.this.maps != null) {
                    // The previous list is emptied and dropped, and a fresh one is built in its
                    // place.
                    ActionMembersActivity.this.maps.clear();
                    ActionMembersActivity.this.maps = null;
                }
                ActionMembersActivity.this.maps = new ArrayList<Map<String, Object>>();
                // A null result is reported as a load failure, while an empty list is a normal,
                // empty result.
                List<Member> members = ActionMembersActivity.this.service.getActionMembers(ActionMembersActivity.this.actionId);
                if (members != null) {

                    // Get members
                    for (Member member : members) {
                        int memberId = member.getMemberId();
                        String name = "";
                        String sex = "";
                        String birthday = "";
                        int age = 0;
                        String identityCardNumber = "";

                        // Create bitmap
                        Bitmap bitmap;
                        try {
                            // Read from image path
                            if (member.getImage() != null && member.getImage().length() > 0) {
                                File file = new File(member.getImage());
                                if (file.exists()) {
                                    // Compress bitmap
                                    BitmapFactory.Options options = new BitmapFactory.Options();
                                    // With inJustDecodeBounds the first decode reads only the
                                    // image size into outWidth and outHeight, without loading any
                                    // pixels.
                                    options.inJustDecodeBounds = true;
                                    BitmapFactory.decodeFile(member.getImage(), options);
                                    int iw = (int) (options.outWidth / 60f);
                                    int ih = (int) (options.outHeight / 60f);
                                    // The smaller of the two ratios to 60 pixels is used, so the
                                    // shorter side stays near 60 or more; for example, 600 by 480
                                    // gives 10 and 8, hence a sample size of 8 and a 75 by 60
                                    // thumbnail.
                                    int si = Math.min(iw, ih);
                                    // Images smaller than 60 pixels on a side give 0, and the
                                    // sample size must be at least 1.
                                    if (si <= 0) {
                                      si = 1;
                                    }
                                    options.inSampleSize = si;
                                    options.inJustDecodeBounds = false;
                                    bitmap = BitmapFactory.decodeFile(member.getImage(), options);
                                }
                                else {
                                    // A path to a file that no longer exists falls back to the
                                    // placeholder image.
                                    bitmap = BitmapFactory.decodeResource(ActionMembersActivity.this.getResources(),
                                            R.drawable.noimage);
                                }
                            }
                            else {
                                bitmap = BitmapFactory.decodeResource(ActionMembersActivity.this.getResources(),
                                        R.drawable.noimage);
                            }

                        }
                        catch (Exception e) {
                            // Any exception while decoding also falls back to the placeholder, so
                            // one bad image does not stop the load.
                            bitmap = BitmapFactory.decodeResource(ActionMembersActivity.this.getResources(),
                                    R.drawable.noimage);
                        }
                        name = member.getName();
                        sex = member.getSex();
                        birthday = member.getBirthday();
                        // Runs on this worker thread, once per member, and returns 0 for an empty
                        // or null birthday.
                        age = ActionMembersActivity.this.computeAge(birthday);
                        identityCardNumber = member.getIdentityCardNumber();

                        // Create item
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("MemberId", memberId);
                        map.put("imgThumb", bitmap);
                        map.put("txtName", name);
                        // Joins the three fields with commas, for example "F,34,X123" for a
                        // 34-year-old; a null sex or ID number shows as "null".
                        map.put("txtDescription", sex + "," + String.valueOf(age) + "," + identityCardNumber);
                        ActionMembersActivity.this.maps.add(map);
                    }
                }

                // Create list adapter
                ActionMembersActivity.this.simpleAdapter = new SimpleAdapter(ActionMembersActivity.this,
                        ActionMembersActivity.this.maps, R.layout.listitem2, new String[] { "imgThumb", "txtName",
                                "txtDescription" }, new int[] { R.id.imgThumb, R.id.txtName, R.id.txtDescription });
                // SimpleAdapter cannot bind a Bitmap by default, so this binder sets it on the
                // ImageView and returns true; returning false leaves the text fields to the
                // default binding.
                ActionMembersActivity.this.simpleAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {

                    public boolean setViewValue(View view, Object data, String textRepresentation) {
                        boolean ret = false;
                        if (view instanceof ImageView && data instanceof Bitmap) {
                            ImageView iv = (ImageView) view;
                            iv.setImageBitmap((Bitmap) data);
                            ret = true;
                        }
                        return ret;
                    }
                });

                // Create data
                Bundle data = new Bundle();
                // Only a null service result counts as a failure; any list, even an empty one,
                // reports success with the empty string.
                if (members == null) {
                    data.putString("ErrorText", ActionMembersActivity.this.getString(R.string.string_loadmembersfailed));
                }
                else {
                    data.putString("ErrorText", "");
                }

                // Create message
                Message msg = new Message();
                // Code 1 tells the handler this is a load result rather than a delete result.
                msg.what = 1;
                msg.setData(data);

                // Send message
                ActionMembersActivity.this.handlerProgressDialog.sendMessage(msg);

            }

        }.start();

    }

    /**
     * Delete member.
     * 
     * @param memberId
     *            Member id
     */
    private void deleteMember(int memberId) {

        // Copied into a final local so the listener and thread below can capture it.
        final int f_memberId = memberId;

        // The delete runs only after the user confirms with Yes; No just closes the dialog.
        new AlertDialog.Builder(ActionMembersActivity.this).setCancelable(true).setMessage(
                R.string.string_deletememberconfirm).setPositiveButton(R.string.button_yes, new Dialog.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                // Shown before the thread starts, so the handler for message 2 always has a dialog
                // to dismiss.
                ActionMembersActivity.this.progressDialog = ProgressDialog.show(ActionMembersActivity.this, "",
                        ActionMembersActivity.this.getString(R.string.string_pleasewaitfordeletemember), true, false);

                new Thread() {

                    @Override
                    public void run() {

                        // Delete member
                        Boolean succeed = ActionMembersActivity.this.service.deleteMember(f_memberId);
                        Bundle data = new Bundle();
                        if (succeed == false) {
                            data.putString("ErrorText",
                                    ActionMembersActivity.this.getString(R.string.string_deletememberfailed));
                        }
                        else {
                            data.putString("ErrorText", "");
                        }

                        // Create message
                        Message msg = new Message();
                        // Code 2 makes the handler show the error or reload the list.
                        msg.what = 2;
                        msg.setData(data);

                        // Send message
                        ActionMembersActivity.this.handlerProgressDialog.sendMessage(msg);
                    }
                }.start();

            }

        }).setNegativeButton(R.string.button_no, null).show();

    }

    /**
     * Compute age by specified birthday.
     * 
     * @param birthday
     *            Birthday
     */
    private int computeAge(String birthday) {
        // Expects text in the form yyyy-MM-dd, with the year in characters 0 to 3, the month in 5
        // to 6 and the day from 8 on; "1990-07-19" gives 1990, 7 and 19, and non-numeric parts
        // throw NumberFormatException.
        int age = 0;
        if (birthday != null && birthday.length() > 0) {
            int year = Integer.parseInt(birthday.substring(0, 4));
            int month = Integer.parseInt(birthday.substring(5, 7));
            int day = Integer.parseInt(birthday.substring(8));

            // Calendar months are zero-based
            Calendar birthDate = new GregorianCalendar(year, month - 1, day);
            Calendar today = Calendar.getInstance();
            age = today.get(Calendar.YEAR) - birthDate.get(Calendar.YEAR);
            // If the birthday's month and day have not been reached yet this year, one full year is
            // taken off. For example, a birthday on July 19 against today's April 10 subtracts 1.
            if (today.get(Calendar.MONTH) * 100 + today.get(Calendar.DAY_OF_MONTH)
                    < birthDate.get(Calendar.MONTH) * 100 + birthDate.get(Calendar.DAY_OF_MONTH)) {
                // The month and day are packed as month * 100 + day; today April 10 gives 3 * 100
                // + 10 = 310 and July 19 gives 6 * 100 + 19 = 619, so 310 < 619 takes off the
                // year.
                age -= 1;
            }
        }
        return age;
    }

}

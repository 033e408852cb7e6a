package com.dorvotor.android.traveller.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dorvotor.android.traveller.R;
import com.dorvotor.android.traveller.models.Member;
import com.dorvotor.android.traveller.services.MemberService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MembersTest {
    static final int ACTION = 7;
    private File photo;
    private MemberService service;

    /** A picker answering with content://photos/<path>: column 1 of its row is the path, its stream the file. */
    public static class Photos extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "_data" });
            cursor.addRow(new Object[] { 1, uri.getPath() });
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    static void setUpStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(Photos.class, "photos");
    }

    @Before
    public void setUp() throws Exception {
        setUpStorage();
        photo = picture("photo.png");
        service = new MemberService(RuntimeEnvironment.getApplication());
    }

    static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }

    /** Waits until no progress dialog shows: a load, delete or save has answered. */
    static void settle() throws Exception {
        waitUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                || !ShadowDialog.getLatestDialog().isShowing());
    }

    static File picture(String name) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Pictures");
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(240, 180, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    static void pick(Activity activity, File file) {
        activity.findViewById(R.id.btnBrowseImages).performClick();
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://photos" + file.getAbsolutePath())));
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Clicks the date field and sets the date in the picker it opens. */
    static void pickDate(Activity activity, int id, int year, int month, int day) {
        activity.findViewById(id).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks save and answers the message it shows, or null when the screen closed after saving. */
    static String save(Activity activity) throws Exception {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        activity.findViewById(R.id.btnSave).performClick();
        settle();
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        if (latest == before || latest instanceof ProgressDialog) {
            assertTrue(activity.isFinishing());
            return null;
        }
        return shadowOf(latest).getMessage().toString();
    }

    /** Chooses the context menu's delete item on the row at position, then answers Yes. */
    static void deleteRow(Activity activity, int position) throws Exception {
        RoboMenuItem delete = new RoboMenuItem(0) {
            @Override
            public ContextMenuInfo getMenuInfo() {
                return new AdapterContextMenuInfo(null, position, position);
            }
        };
        activity.onContextItemSelected(delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    static <T extends Activity> T start(Class<T> screen, String key, int id) throws Exception {
        T activity = Robolectric.buildActivity(screen, new Intent().putExtra(key, id)).setup().get();
        settle();
        return activity;
    }

    static Intent clickRow(Activity activity, ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return shadowOf(activity).getNextStartedActivity();
    }

    static void assertHelp(Activity activity, int help) {
        activity.findViewById(R.id.btnHelp).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(help), text(dialog.getWindow().getDecorView(), R.id.txtHelp));
    }

    private int add(int actionId, String name, String sex, String image) {
        service.insertMember(new Member(0, actionId, name, sex, "1990-01-01", "X1", "Asthma", image));
        List<Member> members = service.getActionMembers(actionId);
        return members.get(members.size() - 1).getMemberId();
    }

    private String female() {
        return RuntimeEnvironment.getApplication().getString(R.string.option_female);
    }

    @Test
    public void listShowsThePhotoThumbnailAndSexAgeIdentityCard() throws Exception {
        add(ACTION, "Ann", female(), photo.getAbsolutePath());
        add(ACTION, "Bob", "Male", null);
        ActionMembersActivity activity = start(ActionMembersActivity.class, "ActionId", ACTION);
        ListView list = activity.findViewById(R.id.listMember);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Ann", text(row, R.id.txtName));
        int age = Calendar.getInstance().get(Calendar.YEAR) - 1990;
        assertEquals("Female," + age + ",X1", text(row, R.id.txtDescription));
        Bitmap thumb = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.imgThumb)).getDrawable()).getBitmap();
        assertTrue(thumb.getWidth() > 60 && thumb.getWidth() < 240);
        row = list.getAdapter().getView(1, null, list);
        Bitmap none = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.imgThumb)).getDrawable()).getBitmap();
        assertEquals(BitmapFactory.decodeResource(activity.getResources(), R.drawable.noimage).getWidth(), none.getWidth());
    }

    @Test
    public void addMemberThroughTheFormWithBirthdayPickerAndPhoto() throws Exception {
        ActionMembersActivity list = start(ActionMembersActivity.class, "ActionId", ACTION);
        list.findViewById(R.id.btnAdd).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(ACTION, intent.getIntExtra("ActionId", 0));
        EditMemberActivity activity = Robolectric.buildActivity(EditMemberActivity.class, intent).setup().get();
        type(activity, R.id.txtFullName, "Carl");
        activity.findViewById(R.id.btnMale).performClick();
        pickDate(activity, R.id.txtBirthday, 1985, 2, 7);
        type(activity, R.id.txtIdentityCardNumber, "ID-42");
        type(activity, R.id.txtHealthInfo, "None");
        pick(activity, photo);
        assertNull(save(activity));

        Member member = service.getActionMembers(ACTION).get(0);
        assertEquals("Carl", member.getName());
        assertEquals(activity.getString(R.string.option_male), member.getSex());
        assertEquals("1985-03-07", member.getBirthday());
        assertEquals("ID-42", member.getIdentityCardNumber());
        assertEquals("None", member.getHealthInfo());
        assertNotEquals(photo.getAbsolutePath(), member.getImage());
        assertTrue(member.getImage().startsWith(new File(Environment.getExternalStorageDirectory(), "Traveller/.Files").getPath()));
        assertEquals(photo.length(), new File(member.getImage()).length());
    }

    @Test
    public void editMemberFromItsRow() throws Exception {
        int memberId = add(ACTION, "Ann", female(), null);
        ActionMembersActivity list = start(ActionMembersActivity.class, "ActionId", ACTION);
        Intent intent = clickRow(list, list.findViewById(R.id.listMember), 0);
        assertEquals(memberId, intent.getIntExtra("MemberId", 0));
        EditMemberActivity activity = Robolectric.buildActivity(EditMemberActivity.class, intent).setup().get();
        assertEquals("Ann", text(activity.getWindow().getDecorView(), R.id.txtFullName));
        assertTrue(((RadioButton) activity.findViewById(R.id.btnFemale)).isChecked());
        type(activity, R.id.txtHealthInfo, "Fine");
        assertNull(save(activity));
        assertEquals("Fine", service.getMember(memberId).getHealthInfo());
        assertEquals(1, service.getActionMembers(ACTION).size());
    }

    @Test
    public void deleteMemberAfterConfirmWithItsPhoto() throws Exception {
        File image = picture("member.png");
        add(ACTION, "Ann", female(), image.getAbsolutePath());
        int keep = add(ACTION, "Bob", "Male", null);
        ActionMembersActivity activity = start(ActionMembersActivity.class, "ActionId", ACTION);
        deleteRow(activity, 0);
        ListView list = activity.findViewById(R.id.listMember);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(keep, service.getActionMembers(ACTION).get(0).getMemberId());
        assertFalse(image.exists());
    }

    @Test
    public void typingANameOffersEarlierMembersAndPickingOneFillsTheFormAndCopiesThePhoto() throws Exception {
        add(3, "Ann", female(), photo.getAbsolutePath());
        EditMemberActivity activity = start(EditMemberActivity.class, "ActionId", ACTION);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        AutoCompleteTextView name = activity.findViewById(R.id.txtFullName);
        name.setText("An");
        waitUntil(() -> name.getAdapter().getCount() == 1);
        assertEquals("Ann,Female,1990-01-01,X1", name.getAdapter().getItem(0));
        // The host never reports the window as visible, so the drop-down is opened here; the row is tapped as a user would.
        name.showDropDown();
        ListView rows = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);

        View form = activity.getWindow().getDecorView();
        assertEquals("Ann", text(form, R.id.txtFullName));
        assertTrue(((RadioButton) activity.findViewById(R.id.btnFemale)).isChecked());
        assertEquals("1990-01-01", text(form, R.id.txtBirthday));
        assertEquals("X1", text(form, R.id.txtIdentityCardNumber));
        assertEquals("Asthma", text(form, R.id.txtHealthInfo));
        assertNull(save(activity));
        String copy = service.getActionMembers(ACTION).get(0).getImage();
        assertNotEquals(photo.getAbsolutePath(), copy);
        assertEquals(photo.length(), new File(copy).length());
        assertTrue(photo.exists());
    }

    @Test
    public void emptyNameBirthdayAndIdentityCardEachHaveTheirMessage() throws Exception {
        EditMemberActivity activity = start(EditMemberActivity.class, "ActionId", ACTION);
        assertEquals(activity.getString(R.string.string_notenterfullname), save(activity));
        type(activity, R.id.txtFullName, "Carl");
        assertEquals(activity.getString(R.string.string_notenterbirthday), save(activity));
        type(activity, R.id.txtBirthday, "1985-03-07");
        assertEquals(activity.getString(R.string.string_notenteridentitycardnumber), save(activity));
        assertTrue(service.getActionMembers(ACTION).isEmpty());
    }

    @Test
    public void aFailedSaveShowsItsMessageAndTheUnsavedPhotoCopyIsRemoved() throws Exception {
        ActivityController<EditMemberActivity> controller = Robolectric.buildActivity(EditMemberActivity.class,
                new Intent().putExtra("MemberId", 99)).setup();
        EditMemberActivity activity = controller.get();
        type(activity, R.id.txtFullName, "Carl");
        type(activity, R.id.txtBirthday, "1985-03-07");
        type(activity, R.id.txtIdentityCardNumber, "ID-42");
        pick(activity, photo);
        File copies = new File(Environment.getExternalStorageDirectory(), "Traveller/.Files");
        assertEquals(1, copies.list().length);
        assertEquals(activity.getString(R.string.string_savememberfailed), save(activity));
        controller.pause().stop().destroy();
        assertEquals(0, copies.list().length);
        assertTrue(photo.exists());
    }

    @Test
    public void helpOnBothMemberScreens() throws Exception {
        assertHelp(start(ActionMembersActivity.class, "ActionId", ACTION), R.string.help_actionmembers);
        assertHelp(start(EditMemberActivity.class, "ActionId", ACTION), R.string.help_editmember);
    }
}

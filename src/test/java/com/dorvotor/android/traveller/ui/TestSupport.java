package com.dorvotor.android.traveller.ui;

import static org.junit.Assert.assertEquals;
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
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvotor.android.traveller.R;
import com.dorvotor.android.traveller.models.Action;
import com.dorvotor.android.traveller.services.ActionService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.Callable;

/** What the screen tests share: waits, pictures and the image picker, dialogs, and starting screens. */
final class TestSupport {
    /** The journey that the member, equipment, insurance and note tests file their rows under. */
    static final int ACTION = 7;
    static final String AUTHORITY = "traveller.pictures";

    private TestSupport() {
    }

    /**
     * The image picker, a document provider: content://AUTHORITY/<path> gives a row with no file path in it (the file's
     * name under _display_name) and the file as its stream.
     */
    public static class Pictures extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"document_id", "mime_type", "_display_name"});
            cursor.addRow(new Object[] {1, "image/png", uri.getLastPathSegment()});
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Mounts external storage and installs the image picker. */
    static void setUpStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(Pictures.class, AUTHORITY);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, while the screens' worker threads answer (30 s at most). */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1200; i++) {
            idle();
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

    /**
     * Starts screen with ActionId and resumes it again while its first load runs, waits, and checks that no progress
     * dialog is left showing. Without setup's visible step the first load still runs when the second resume comes.
     */
    static <T extends Activity> T resumeTwiceDuringLoad(Class<T> screen, int actionId) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("ActionId", actionId);
        T activity = Robolectric.buildActivity(screen, intent).create().start().resume().pause().resume().get();
        settle();
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        return activity;
    }

    /** Writes a blank width x height PNG named name into dir. */
    static File picture(File dir, String name, int width, int height) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** A picture in the Pictures folder of external storage. */
    static File picture(String name, int width, int height) throws Exception {
        return picture(new File(Environment.getExternalStorageDirectory(), "Pictures"), name, width, height);
    }

    /** Answers the image picker that the activity has just started with file, through {@link Pictures}. */
    static void answerPicker(Activity activity, File file) {
        answerPicker(activity, Uri.parse("content://" + AUTHORITY + file.getAbsolutePath()));
    }

    static void answerPicker(Activity activity, Uri picked) {
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        assertEquals("image/*", request.intent.getType());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picked));
        shadowOf(activity).clearNextStartedActivities();
    }

    /** Clicks the browse button and picks name, a picture whose stream breaks off at its first read. */
    static void pickBroken(Activity activity, String name) {
        Uri picked = Uri.parse("content://" + AUTHORITY + "/" + name);
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(picked, () -> new InputStream() {
            @Override public int read() throws IOException { throw new IOException("broken off"); }
        });
        activity.findViewById(R.id.btnBrowseImages).performClick();
        answerPicker(activity, picked);
    }

    /** Clicks the browse button and picks file. */
    static void pick(Activity activity, File file) {
        activity.findViewById(R.id.btnBrowseImages).performClick();
        answerPicker(activity, file);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Clicks the date field and sets the date in the picker it opens. */
    static void pickDate(Activity activity, int id, int year, int month, int day) {
        activity.findViewById(id).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Answers the latest dialog with its positive button. */
    static AlertDialog confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    /** The latest dialog's message. */
    static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Waits for a dialog with a message after the given one, past any progress dialog and any dialog without a
     * message (the shadow reports those as ""), and returns the message.
     */
    static String waitForMessage(AlertDialog before) throws Exception {
        waitUntil(() -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            return latest != before && !(latest instanceof ProgressDialog) && shadowOf(latest).getMessage().length() > 0;
        });
        return message();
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

    /** Clicks save and waits until the screen closes. */
    static void saveAndWait(Activity activity) throws Exception {
        activity.findViewById(R.id.btnSave).performClick();
        waitUntil(activity::isFinishing);
    }

    /** Chooses the context menu item on the list row at position. */
    static void chooseContextItem(Activity activity, int item, int position) {
        activity.onContextItemSelected(new RoboMenuItem(item) {
            @Override
            public ContextMenuInfo getMenuInfo() {
                return new AdapterContextMenuInfo(null, position, position);
            }
        });
    }

    /** Chooses the context menu's delete item on the row at position, then answers Yes. */
    static void deleteRow(Activity activity, int position) throws Exception {
        chooseContextItem(activity, 0, position);
        confirm();
        settle();
    }

    /** Clicks More and then the button in the dialog it opens. */
    static void more(Activity activity, int button) {
        activity.findViewById(R.id.btnMore).performClick();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    /** Sets up screen, started with the int extras given as key, value, key, value... */
    static <T extends Activity> ActivityController<T> launch(Class<T> screen, Object... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra((String) extras[i], (Integer) extras[i + 1]);
        }
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** Starts screen with one int extra and waits until it has loaded. */
    static <T extends Activity> T start(Class<T> screen, String key, int id) throws Exception {
        T activity = launch(screen, key, id).get();
        settle();
        return activity;
    }

    /** Starts the main screen and waits for its journeys or its welcome text. */
    static MainActivity startMain() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listAction);
        waitUntil(() -> list.getAdapter() != null
                || activity.findViewById(R.id.txtWelcome).getVisibility() == View.VISIBLE);
        return activity;
    }

    /** Starts a list screen as trip details does, with ActionId and TripId, and waits for n rows. */
    static Activity startList(Class<?> screen, int actionId, int tripId, int listId, int rows) throws Exception {
        @SuppressWarnings("unchecked")
        Activity activity = launch((Class<Activity>) screen, "ActionId", actionId, "TripId", tripId).get();
        waitRows(activity.findViewById(listId), rows);
        return activity;
    }

    static void waitRows(ListView list, int rows) throws Exception {
        waitUntil(() -> rows == 0 ? !ShadowDialog.getLatestDialog().isShowing()
                : list.getAdapter() != null && list.getAdapter().getCount() == rows);
    }

    /** The next started activity's intent, which must open type. */
    static Intent started(Activity activity, Class<?> type) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Sets up the screen that from started last. */
    static Activity startNext(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            @SuppressWarnings("unchecked")
            Class<Activity> screen = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(screen, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Clicks the list row at position and returns the intent it started. */
    static Intent clickRow(Activity activity, ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Clicks help and checks that the dialog it shows holds the help text. */
    static void assertHelp(Activity activity, int help) {
        activity.findViewById(R.id.btnHelp).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(help), text(dialog.getWindow().getDecorView(), R.id.txtHelp));
    }

    /** Stores a journey of 2026-05-01 to 2026-05-03 and returns its id. */
    static int addJourney(String name, String description, String image) {
        ActionService service = new ActionService(RuntimeEnvironment.getApplication());
        assertTrue(service.insertAction(new Action(0, name, description, "2026-05-01", "2026-05-03", "", image)));
        List<Action> actions = service.getActions();
        return actions.get(actions.size() - 1).getActionId();
    }
}

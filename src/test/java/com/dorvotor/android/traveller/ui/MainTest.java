package com.dorvotor.android.traveller.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvotor.android.traveller.R;
import com.dorvotor.android.traveller.models.Action;
import com.dorvotor.android.traveller.models.Member;
import com.dorvotor.android.traveller.models.Note;
import com.dorvotor.android.traveller.models.ScenicSpot;
import com.dorvotor.android.traveller.models.Trip;
import com.dorvotor.android.traveller.services.ActionService;
import com.dorvotor.android.traveller.services.MemberService;
import com.dorvotor.android.traveller.services.NoteService;
import com.dorvotor.android.traveller.services.TripService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    private File external;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        external = Environment.getExternalStorageDirectory();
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

    static File picture(File dir, String name, int width, int height) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static int addJourney(String name, String description, String image) {
        ActionService service = new ActionService(RuntimeEnvironment.getApplication());
        Action action = new Action();
        action.setName(name);
        action.setDescription(description);
        action.setDepartureDate("2026-05-01");
        action.setBackHomeDate("2026-05-03");
        action.setEvaluation("");
        action.setImage(image);
        assertTrue(service.insertAction(action));
        return service.getActions().get(service.getActions().size() - 1).getActionId();
    }

    private MainActivity start() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView list = activity.findViewById(R.id.listAction);
        waitUntil(() -> list.getAdapter() != null
                || activity.findViewById(R.id.txtWelcome).getVisibility() == View.VISIBLE);
        return activity;
    }

    private static AlertDialog confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    private static String waitForMessage(final AlertDialog before) throws Exception {
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void startWithNoJourneysShowsTheRedKeyErrorWelcome() throws Exception {
        MainActivity activity = start();
        TextView welcome = activity.findViewById(R.id.txtWelcome);
        assertEquals(View.VISIBLE, welcome.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.listAction).getVisibility());
        assertEquals(activity.getString(R.string.string_keyerror), welcome.getText().toString());
        assertEquals(Color.RED, welcome.getCurrentTextColor());
    }

    @Test
    public void startListsJourneysWithNameDescriptionAndThumbnail() throws Exception {
        File image = picture(new File(external, "Traveller/.Files"), "a.png", 40, 30);
        addJourney("Coast", "Along the sea", null);
        addJourney("Alps", "Mountains", image.getAbsolutePath());
        MainActivity activity = start();
        ListView list = activity.findViewById(R.id.listAction);
        ListAdapter adapter = list.getAdapter();
        assertEquals(2, adapter.getCount());
        View row = adapter.getView(0, null, list);
        assertEquals("Coast", ((TextView) row.findViewById(R.id.txtName)).getText().toString());
        assertEquals("Along the sea", ((TextView) row.findViewById(R.id.txtDescription)).getText().toString());
        Bitmap noImage = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.imgThumb)).getDrawable()).getBitmap();
        assertEquals(60, noImage.getWidth());
        row = adapter.getView(1, null, list);
        Bitmap thumb = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.imgThumb)).getDrawable()).getBitmap();
        assertEquals(40, thumb.getWidth());
    }

    @Test
    public void deleteRemovesTheJourneyItsRowsAndItsFiles() throws Exception {
        File dir = new File(external, "Traveller/.Files");
        File journeyImage = picture(dir, "journey.png", 8, 8);
        File memberImage = picture(dir, "member.png", 8, 8);
        File spotImage = picture(dir, "spot.png", 8, 8);
        File diaryImage = picture(dir, "diary.png", 8, 8);
        int keep = addJourney("Keep", "", null);
        int actionId = addJourney("Gone", "", journeyImage.getAbsolutePath());
        android.content.Context context = RuntimeEnvironment.getApplication();
        new MemberService(context).insertMember(new Member(0, actionId, "Ann", "F", "1990-01-01", "X1", "", memberImage.getAbsolutePath()));
        new NoteService(context).insertNote(new Note(0, actionId, "Passport"));
        TripService trips = new TripService(context);
        assertTrue(trips.insertTrip(new Trip(0, actionId, 1, "A", "B", 10, 0, "", ""), new ArrayList<>()));
        int tripId = trips.getActionTrips(actionId).get(0).getTripId();
        trips.insertScenicSpot(new ScenicSpot(0, tripId, actionId, "Falls", "", "5", spotImage.getAbsolutePath()));
        trips.updateDiary(tripId, "Day one [img:" + diaryImage.getAbsolutePath() + "] done");

        final MainActivity activity = start();
        RoboMenuItem delete = new RoboMenuItem(0) {
            @Override
            public ContextMenuInfo getMenuInfo() {
                return new AdapterContextMenuInfo(null, 1, 1);
            }
        };
        activity.onContextItemSelected(delete);
        confirm();
        final ListView list = activity.findViewById(R.id.listAction);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);

        assertNull(new ActionService(context).getAction(actionId));
        assertTrue(new MemberService(context).getActionMembers(actionId).isEmpty());
        assertTrue(new NoteService(context).getActionNotes(actionId).isEmpty());
        assertTrue(trips.getActionTrips(actionId).isEmpty());
        assertTrue(trips.getTripScenicSpots(tripId).isEmpty());
        assertFalse(journeyImage.exists() || memberImage.exists() || spotImage.exists() || diaryImage.exists());
        assertEquals(keep, new ActionService(context).getActions().get(0).getActionId());
    }

    @Test
    public void backupCopiesTheDatabaseAndFilesOrSaysStorageIsMissing() throws Exception {
        addJourney("Coast", "", null);
        picture(new File(external, "Traveller/.Files"), "a.png", 8, 8);
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(Menu.FIRST + 1);
        AlertDialog asked = confirm();
        assertEquals(activity.getString(R.string.string_backupsucceed), waitForMessage(asked));
        assertTrue(new File(external, "Traveller/Backup/traveller.s3db").length() > 0);
        assertTrue(new File(external, "Traveller/Backup/.Files/a.png").exists());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        shadowOf(activity).clickMenuItem(Menu.FIRST + 1);
        asked = confirm();
        assertEquals(activity.getString(R.string.string_notfoundexternalstorage), waitForMessage(asked));
    }

    @Test
    public void restoreBringsBackTheBackupOrSaysThereIsNone() throws Exception {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(Menu.FIRST + 2);
        AlertDialog asked = confirm();
        assertEquals(activity.getString(R.string.string_notfoundbackup), waitForMessage(asked));

        addJourney("Coast", "", null);
        shadowOf(activity).clickMenuItem(Menu.FIRST + 1);
        waitForMessage(confirm());
        new ActionService(activity).deleteAction(new ActionService(activity).getActions().get(0).getActionId());

        shadowOf(activity).clickMenuItem(Menu.FIRST + 2);
        asked = confirm();
        assertEquals(activity.getString(R.string.string_restoresucceed), waitForMessage(asked));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final ListView list = activity.findViewById(R.id.listAction);
        waitUntil(() -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals("Coast", new ActionService(activity).getActions().get(0).getName());
    }

    @Test
    public void feedbackStartsTheSmsIntent() throws Exception {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(Menu.FIRST + 4);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("vnd.android-dir/mms-sms", intent.getType());
        assertEquals(activity.getString(R.string.string_feedback), intent.getStringExtra("sms_body"));
    }

    @Test
    public void aboutShowsTheVersionAndHelpShowsTheMainHelp() throws Exception {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(Menu.FIRST + 5);
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals("1.0", ((TextView) about.findViewById(R.id.txtVersion)).getText().toString());

        activity.findViewById(R.id.btnHelp).performClick();
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        assertEquals(activity.getString(R.string.help_main), ((TextView) help.findViewById(R.id.txtHelp)).getText().toString());
    }
}

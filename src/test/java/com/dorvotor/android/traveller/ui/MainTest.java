/*
 * Robolectric tests drive the main journey screen from outside. Each test seeds journeys, members,
 * notes, trips and image files through the services and support helpers, starts the activity, then
 * works it through its list, context menu or options menu. It then checks both the views and what
 * is left in storage. setUp prepares storage first and reads the external storage root, under
 * which the tests build their Traveller paths. Data is written before the activity starts, because
 * the tests read rows from the adapter of the started activity, and the menu tests pick items only
 * by their offset from Menu.FIRST.
 */
package com.dorvotor.android.traveller.ui;

import static com.dorvotor.android.traveller.ui.TestSupport.addJourney;
import static com.dorvotor.android.traveller.ui.TestSupport.assertHelp;
import static com.dorvotor.android.traveller.ui.TestSupport.chooseContextItem;
import static com.dorvotor.android.traveller.ui.TestSupport.confirm;
import static com.dorvotor.android.traveller.ui.TestSupport.picture;
import static com.dorvotor.android.traveller.ui.TestSupport.setUpStorage;
import static com.dorvotor.android.traveller.ui.TestSupport.settle;
import static com.dorvotor.android.traveller.ui.TestSupport.startMain;
import static com.dorvotor.android.traveller.ui.TestSupport.text;
import static com.dorvotor.android.traveller.ui.TestSupport.waitForMessage;
import static com.dorvotor.android.traveller.ui.TestSupport.waitUntil;
import static com.dorvotor.android.traveller.ui.TestSupport.resumeTwiceDuringLoad;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvotor.android.traveller.R;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * Root for the Traveller/.Files image folder and the Traveller/Backup folder used in the
     * assertions; it is read after setUpStorage so the two steps stay in that order.
     */
    private File external;

    @Before
    public void setUp() {
        setUpStorage();
        external = Environment.getExternalStorageDirectory();
    }

    @Test
    public void startWithNoJourneysShowsTheRedKeyErrorWelcome() throws Exception {
        // With no journeys stored, the list is hidden and the welcome text shows the key error
        // string in red instead.
        MainActivity activity = startMain();
        TextView welcome = activity.findViewById(R.id.txtWelcome);
        assertEquals(View.VISIBLE, welcome.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.listAction).getVisibility());
        assertEquals(activity.getString(R.string.string_keyerror), welcome.getText().toString());
        assertEquals(Color.RED, welcome.getCurrentTextColor());
    }

    @Test
    public void startListsJourneysWithNameDescriptionAndThumbnail() throws Exception {
        // A 40 by 30 picture is stored for the second journey only, so the two rows cover a
        // journey without an image and one with an image.
        File image = picture(new File(external, "Traveller/.Files"), "a.png", 40, 30);
        addJourney("Coast", "Along the sea", null);
        addJourney("Alps", "Mountains", image.getAbsolutePath());
        MainActivity activity = startMain();
        ListView list = activity.findViewById(R.id.listAction);
        ListAdapter adapter = list.getAdapter();
        assertEquals(2, adapter.getCount());
        // Rows come back in the order the journeys were added: Coast at position 0, Alps at
        // position 1.
        View row = adapter.getView(0, null, list);
        assertEquals("Coast", text(row, R.id.txtName));
        assertEquals("Along the sea", text(row, R.id.txtDescription));
        Bitmap noImage = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.imgThumb)).getDrawable()).getBitmap();
        // A journey with no image gets a bitmap 60 pixels wide, while the 40-pixel picture keeps
        // its width of 40 rather than being widened to 60.
        assertEquals(60, noImage.getWidth());
        row = adapter.getView(1, null, list);
        Bitmap thumb = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.imgThumb)).getDrawable()).getBitmap();
        assertEquals(40, thumb.getWidth());
    }

    @Test
    public void deleteRemovesTheJourneyItsRowsAndItsFiles() throws Exception {
        File dir = new File(external, "Traveller/.Files");
        // Four pictures, one for each kind of record here that points at an image: the journey, a
        // member, a scenic spot and an image marker inside a trip diary.
        File journeyImage = picture(dir, "journey.png", 8, 8);
        File memberImage = picture(dir, "member.png", 8, 8);
        File spotImage = picture(dir, "spot.png", 8, 8);
        File diaryImage = picture(dir, "diary.png", 8, 8);
        // 'Keep' is a second journey that the deletion must leave untouched, which is checked at
        // the end.
        int keep = addJourney("Keep", "", null);
        int actionId = addJourney("Gone", "", journeyImage.getAbsolutePath());
        android.content.Context context = RuntimeEnvironment.getApplication();
        new MemberService(context).insertMember(new Member(0, actionId, "Ann", "F", "1990-01-01", "X1", "", memberImage.getAbsolutePath()));
        new NoteService(context).insertNote(new Note(0, actionId, "Passport"));
        TripService trips = new TripService(context);
        assertTrue(trips.insertTrip(new Trip(0, actionId, 1, "A", "B", 10, 0, "", ""), new ArrayList<>()));
        // The trip was inserted with id 0, so its stored id is read back through getActionTrips
        // before the spot and the diary are tied to it.
        int tripId = trips.getActionTrips(actionId).get(0).getTripId();
        trips.insertScenicSpot(new ScenicSpot(0, tripId, actionId, "Falls", "", "5", spotImage.getAbsolutePath()));
        // The diary refers to its picture only through an [img:path] marker in the text, so the
        // removal of that file below shows that the deletion also reads the diary text for images.
        trips.updateDiary(tripId, "Day one [img:" + diaryImage.getAbsolutePath() + "] done");

        final MainActivity activity = startMain();
        // The context-menu choice plus confirmation is expected to delete 'Gone'; the test then
        // polls until the list holds the single remaining row before checking storage.
        chooseContextItem(activity, 0, 1);
        confirm();
        final ListView list = activity.findViewById(R.id.listAction);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);

        // Each table that referenced the deleted journey is checked separately: the action, its
        // members, notes, trips and the trip's scenic spots.
        assertNull(new ActionService(context).getAction(actionId));
        assertTrue(new MemberService(context).getActionMembers(actionId).isEmpty());
        assertTrue(new NoteService(context).getActionNotes(actionId).isEmpty());
        assertTrue(trips.getActionTrips(actionId).isEmpty());
        assertTrue(trips.getTripScenicSpots(tripId).isEmpty());
        // None of the four image files may remain on disk after the deletion.
        assertFalse(journeyImage.exists() || memberImage.exists() || spotImage.exists() || diaryImage.exists());
        assertEquals(keep, new ActionService(context).getActions().get(0).getActionId());
    }

    @Test
    public void backupCopiesTheDatabaseAndFilesOrSaysStorageIsMissing() throws Exception {
        addJourney("Coast", "", null);
        picture(new File(external, "Traveller/.Files"), "a.png", 8, 8);
        MainActivity activity = startMain();
        // Menu.FIRST + 1 is the backup item; it asks for confirmation first, and its result is
        // read as a message from the dialog that confirm returned.
        shadowOf(activity).clickMenuItem(Menu.FIRST + 1);
        AlertDialog asked = confirm();
        assertEquals(activity.getString(R.string.string_backupsucceed), waitForMessage(asked));
        // The backup holds a non-empty copy of the database file and copies of the files from
        // .Files, checked here with a.png.
        assertTrue(new File(external, "Traveller/Backup/traveller.s3db").length() > 0);
        assertTrue(new File(external, "Traveller/Backup/.Files/a.png").exists());

        // With external storage reported as unmounted, the same menu item ends with the
        // storage-not-found message.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        shadowOf(activity).clickMenuItem(Menu.FIRST + 1);
        asked = confirm();
        assertEquals(activity.getString(R.string.string_notfoundexternalstorage), waitForMessage(asked));
    }

    @Test
    public void restoreBringsBackTheBackupOrSaysThereIsNone() throws Exception {
        MainActivity activity = startMain();
        // Menu.FIRST + 2 is restore; with no backup taken yet it ends with the no-backup message.
        shadowOf(activity).clickMenuItem(Menu.FIRST + 2);
        AlertDialog asked = confirm();
        assertEquals(activity.getString(R.string.string_notfoundbackup), waitForMessage(asked));

        addJourney("Coast", "", null);
        shadowOf(activity).clickMenuItem(Menu.FIRST + 1);
        waitForMessage(confirm());
        // The journey is deleted directly through the service after the backup, so only the
        // restore can bring 'Coast' back.
        new ActionService(activity).deleteAction(new ActionService(activity).getActions().get(0).getActionId());

        shadowOf(activity).clickMenuItem(Menu.FIRST + 2);
        asked = confirm();
        assertEquals(activity.getString(R.string.string_restoresucceed), waitForMessage(asked));
        // A further dialog is confirmed after the success message before the list is checked.
        confirm();
        final ListView list = activity.findViewById(R.id.listAction);
        // The activity started with no journeys, so the list began hidden; the wait therefore
        // needs it visible again with exactly one row.
        waitUntil(() -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals("Coast", new ActionService(activity).getActions().get(0).getName());
    }

    @Test
    public void feedbackStartsTheSmsIntent() throws Exception {
        MainActivity activity = startMain();
        // Menu.FIRST + 4 starts a VIEW intent of the SMS type whose sms_body extra is prefilled
        // with the feedback prefix.
        shadowOf(activity).clickMenuItem(Menu.FIRST + 4);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("vnd.android-dir/mms-sms", intent.getType());
        assertEquals("Feedback on Traveller: ", intent.getStringExtra("sms_body"));
    }

    @Test
    public void aboutShowsTheVersionAndHelpShowsTheMainHelp() throws Exception {
        MainActivity activity = startMain();
        // Menu.FIRST + 5 shows the about dialog, whose version field must read 1.0.
        shadowOf(activity).clickMenuItem(Menu.FIRST + 5);
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals("1.0", ((TextView) about.findViewById(R.id.txtVersion)).getText().toString());

        assertHelp(activity, R.string.help_main);
    }

    @Test
    public void aSecondResumeDuringTheLoadLeavesNoDialogShowingAndNoDoubledRows() throws Exception {
        addJourney("Coast", "", null);
        // Resuming a second time while the journeys are still loading must leave one row for the
        // one stored journey, not two.
        ListView list = resumeTwiceDuringLoad(MainActivity.class, 0).findViewById(R.id.listAction);
        assertEquals(1, list.getAdapter().getCount());
    }
}

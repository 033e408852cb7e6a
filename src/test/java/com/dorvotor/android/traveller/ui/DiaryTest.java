/*
 * Robolectric tests of the trip diary screen, reached from trip details the way a user would reach
 * it. They cover writing text and inserting pictures, saving and reopening, deleting picture
 * files, sharing to the microblog through TAPI, and keeping the diary and post ids when the trip
 * itself is saved. setUp stores one action and one trip with a single route, and keeps their ids.
 * The editor is opened by clicking the diary row in details and building EditDiaryActivity from
 * the intent that click started. Post ids stored on the trip are checked against the TAPI server
 * by deleting them.
 */
package com.dorvotor.android.traveller.ui;

import static com.dorvotor.android.traveller.ui.TestSupport.answerPicker;
import static com.dorvotor.android.traveller.ui.TestSupport.confirm;
import static com.dorvotor.android.traveller.ui.TestSupport.idle;
import static com.dorvotor.android.traveller.ui.TestSupport.launch;
import static com.dorvotor.android.traveller.ui.TestSupport.more;
import static com.dorvotor.android.traveller.ui.TestSupport.picture;
import static com.dorvotor.android.traveller.ui.TestSupport.saveAndWait;
import static com.dorvotor.android.traveller.ui.TestSupport.setUpStorage;
import static com.dorvotor.android.traveller.ui.TestSupport.waitForMessage;
import static com.dorvotor.android.traveller.ui.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.text.style.ImageSpan;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvotor.android.traveller.R;
import com.dorvotor.android.traveller.models.Action;
import com.dorvotor.android.traveller.models.Route;
import com.dorvotor.android.traveller.models.Trip;
import com.dorvotor.android.traveller.services.ActionService;
import com.dorvotor.android.traveller.services.TripService;
import com.tencent.weibo.api.TAPI;
import com.tencent.weibo.webview.OAuthV1AuthorizeWebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DiaryTest {
    private TripService trips;
    private int actionId;
    private int tripId;
    private File files;
    private File cache;

    @Before
    public void setUp() {
        setUpStorage();
        // The folder that inserted pictures are copied into, as the first test checks.
        files = new File(Environment.getExternalStorageDirectory(), "Traveller/.Files");
        // Source pictures are made in the app's cache, so the copies in files can be told apart
        // from them.
        cache = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pictures");
        ActionService actions = new ActionService(RuntimeEnvironment.getApplication());
        Action action = new Action();
        action.setName("Coast");
        action.setDescription("");
        action.setDepartureDate("2026-05-01");
        action.setBackHomeDate("2026-05-02");
        action.setEvaluation("");
        assertTrue(actions.insertAction(action));
        // get(0) assumes the action just inserted is the only one stored.
        actionId = actions.getActions().get(0).getActionId();
        trips = new TripService(RuntimeEnvironment.getApplication());
        List<Route> routes = new ArrayList<>();
        routes.add(new Route(0, 0, actionId, 1, 2, "A", "X", "a", 3, 4, "B", "Y", "b", "driving", "0", 0));
        assertTrue(trips.insertTrip(new Trip(0, actionId, 1, "A", "B", 10, 0, "", ""), routes));
        tripId = trips.getActionTrips(actionId).get(0).getTripId();
    }

    /** Trip details, whose diary row (the last) opens the diary. */
    private ActivityController<TripDetailsActivity> details() {
        return launch(TripDetailsActivity.class, "ActionId", actionId, "TripId", tripId);
    }

    private static String diaryRow(TripDetailsActivity details) {
        ListView list = details.findViewById(R.id.listMore);
        // Row 5 is the diary row; its description shows the diary text with picture markers left
        // out, as the first test checks.
        return ((TextView) list.getAdapter().getView(5, null, list).findViewById(R.id.txtDescription)).getText().toString();
    }

    private EditDiaryActivity open(TripDetailsActivity details) {
        ListView list = details.findViewById(R.id.listMore);
        // performItemClick with a null view still calls the list's item listener, which starts the
        // editor; the started intent is then replayed into a real EditDiaryActivity.
        list.performItemClick(null, 5, 5);
        Intent intent = shadowOf(details).getNextStartedActivity();
        return Robolectric.buildActivity(EditDiaryActivity.class, intent).setup().get();
    }

    private EditDiaryActivity open() {
        return open(details().get());
    }

    private static EditText diary(Activity activity) {
        return activity.findViewById(R.id.txtDiary);
    }

    private static int pictures(EditText text) {
        // Counts ImageSpans, that is, markers shown as pictures rather than as plain [img:...]
        // text.
        return text.getText().getSpans(0, text.length(), ImageSpan.class).length;
    }

    /** More > share, confirm; returns the authorize screen's request, once the request token has come. */
    private static IntentForResult authorize(EditDiaryActivity activity) throws Exception {
        more(activity, R.id.btnShare);
        confirm();
        // The newest start comes first; the request token is asked for off the UI thread.
        waitUntil(() -> {
            IntentForResult next = shadowOf(activity).peekNextStartedActivityForResult();
            // requestCode 2 identifies the authorize screen's request; other starts may already be
            // queued.
            return next != null && next.requestCode == 2;
        });
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** More > share, confirm, sign in through the authorize screen; returns the progress dialog. */
    private static AlertDialog share(EditDiaryActivity activity) throws Exception {
        IntentForResult request = authorize(activity);
        // The authorize screen is run as its own activity from the request, and its result is
        // handed back to the editor as an activity result.
        OAuthV1AuthorizeWebView web = Robolectric.buildActivity(OAuthV1AuthorizeWebView.class, request.intent).setup().get();
        shadowOf(activity).receiveResult(request.intent, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Whether the microblog stand-in still holds the post; asking deletes it. */
    private static boolean held(String id) throws Exception {
        return new JSONObject(new TAPI("1.0").del(null, "json", id)).getInt("ret") == 0;
    }

    /** The id the next post would get from the stand-in, which numbers posts in order. */
    private static long nextId() throws Exception {
        TAPI api = new TAPI("1.0");
        // The probe post is deleted at once, so nextId leaves no post behind but still uses up one
        // id.
        String id = new JSONObject(api.add(null, "json", "probe", null)).getJSONObject("data").getString("id");
        api.del(null, "json", id);
        return Long.parseLong(id) + 1;
    }

    private static String repeat(char c, int n) {
        // A new char array holds n NUL characters, which replace turns into n copies of c.
        return new String(new char[n]).replace('\0', c);
    }

    @Test
    public void writeInsertPictureSaveAndReopen() throws Exception {
        File picked = picture(cache, "beach.png", 20, 10);
        ActivityController<TripDetailsActivity> details = details();
        EditDiaryActivity activity = open(details.get());
        EditText text = diary(activity);
        text.append("Day one ");
        // Moves the cursor to the end, so the picture goes in after the typed text.
        text.setSelection(text.length());
        more(activity, R.id.btnInsertPicture);
        answerPicker(activity, picked);
        text.append(" the end");
        assertEquals(1, pictures(text));
        // Pulls the copied path out of its marker; the pattern only matches if the marker sits
        // between the two appended pieces.
        String copy = text.getText().toString().replaceAll("^Day one \\[img:(.*)\\] the end$", "$1");
        // The copy keeps the .png extension and lives under the files folder, not in the cache the
        // pick came from.
        assertTrue(copy.startsWith(files.getAbsolutePath() + File.separator) && copy.endsWith(".png"));
        assertTrue(new File(copy).exists());

        saveAndWait(activity);
        Trip trip = trips.getTrip(tripId);
        assertEquals("Day one [img:" + copy + "] the end", trip.getDiary());
        // After a pause and resume, details must show the saved diary, with the marker left out of
        // the row.
        details.pause().resume();
        assertEquals("Day one  the end", diaryRow(details.get()));

        EditText reopened = diary(open());
        // Reopening gives back the stored text unchanged and shows the marker as a picture again.
        assertEquals(trip.getDiary(), reopened.getText().toString());
        assertEquals(1, pictures(reopened));
    }

    @Test
    public void pictureTakenOutOfTheTextIsDeletedOnSave() throws Exception {
        files.mkdirs();
        File kept = new File(files, "kept.png");
        File dropped = new File(files, "dropped.png");
        // renameTo moves both cache pictures into the files folder, as if the diary had inserted
        // them.
        assertTrue(picture(cache, "a.png", 20, 10).renameTo(kept) && picture(cache, "b.png", 20, 10).renameTo(dropped));
        trips.updateDiary(tripId, "A[img:" + kept + "]B[img:" + dropped + "]C");
        EditDiaryActivity activity = open();
        assertEquals(2, pictures(diary(activity)));
        // Replacing the whole text drops the second marker, so saving is expected to delete its
        // file.
        diary(activity).setText("A[img:" + kept + "]BC");
        saveAndWait(activity);
        assertEquals("A[img:" + kept + "]BC", trips.getTrip(tripId).getDiary());
        assertTrue(kept.exists());
        assertFalse(dropped.exists());
    }

    @Test
    public void reopenFindsPicturesUnderTheNewStorageRootAndDropsMissingOnes() throws Exception {
        files.mkdirs();
        File moved = new File(files, "moved.png");
        assertTrue(picture(cache, "m.png", 20, 10).renameTo(moved));
        // The first marker uses another storage root, and only its file name exists under the
        // current files folder, so reopening rewrites its path. The second names no file and is
        // dropped, while [note] is not a picture marker and stays as text.
        trips.updateDiary(tripId, "A[img:/mnt/sdcard/Traveller/.Files/moved.png]B[img:/nowhere/gone.png]C[note]");
        EditText text = diary(open());
        assertEquals("A[img:" + moved + "]BC[note]", text.getText().toString());
        assertEquals(1, pictures(text));
    }

    @Test
    public void shareSignsInPostsPiecesAndPicturesAndReplacesEarlierPosts() throws Exception {
        File pic = picture(cache, "view.png", 20, 10);
        trips.updateDiary(tripId, repeat('a', 300) + "[img:" + pic + "]tail");
        EditDiaryActivity activity = open();
        assertEquals(activity.getString(R.string.string_sharemicroblogsucceed), waitForMessage(share(activity)));
        // 140 + 140 + (20 characters with the picture as its caption) + "tail"
        String[] first = trips.getTrip(tripId).getMicroBlog().split(",");
        assertEquals(4, first.length);

        // A second share posts the diary again; the loops below show that every first post was
        // deleted and every new one kept.
        assertEquals(activity.getString(R.string.string_sharemicroblogsucceed), waitForMessage(share(activity)));
        String[] second = trips.getTrip(tripId).getMicroBlog().split(",");
        assertEquals(4, second.length);
        for (String id : first) {
            assertFalse(held(id));
        }
        for (String id : second) {
            assertTrue(held(id));
        }
        // Sharing leaves the picture file in place.
        assertTrue(pic.exists());
    }

    @Test
    public void refusedPostReportsTheServerMessageAndDeletesThePostsMade() throws Exception {
        // The first 140 characters go out; the blank rest is refused.
        EditDiaryActivity activity = open();
        diary(activity).setText(repeat('a', 140) + "   ");
        // before is the id this share's first post will get.
        long before = nextId();
        assertEquals(activity.getString(R.string.string_sharemicroblogfailed) + "empty content", waitForMessage(share(activity)));
        long after = nextId();
        // The second probe takes id after - 1, so ids from before to after - 2 are exactly those
        // the share used, and there is at least one.
        assertTrue(after - before > 1);
        for (long id = before; id < after - 1; id++) {
            assertFalse(held(String.valueOf(id)));
        }
        // A failed share stores no post ids.
        assertEquals("", trips.getTrip(tripId).getMicroBlog());
    }

    @Test
    public void cancelDeletesThePostsMadeAndALaterShareStillPosts() throws Exception {
        EditDiaryActivity activity = open();
        // 700 characters make five 140-character posts, which leaves room to cancel partway.
        diary(activity).setText(repeat('a', 700));
        long before = nextId();
        AlertDialog progress = share(activity);
        final ProgressBar bar = progress.findViewById(R.id.progressBar);
        // Waits until at least one post is reported before cancelling.
        waitUntil(() -> bar.getProgress() > 0);
        progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The share's worker is an EditDiaryActivity$n thread; once it ends, its last answer is queued.
        waitUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getName().startsWith(EditDiaryActivity.class.getName())));
        // Runs the messages the worker queued before it ended.
        idle();
        // No dialog newer than the progress one appeared after the cancel.
        assertSame(progress, ShadowAlertDialog.getLatestAlertDialog());
        long after = nextId();
        assertTrue(after - before > 1);
        for (long id = before; id < after - 1; id++) {
            assertFalse(held(String.valueOf(id)));
        }
        assertEquals("", trips.getTrip(tripId).getMicroBlog());

        // A share after a cancel still works; a short diary makes one post, so a single id with no
        // comma is stored.
        diary(activity).setText("Second day");
        assertEquals(activity.getString(R.string.string_sharemicroblogsucceed), waitForMessage(share(activity)));
        String stored = trips.getTrip(tripId).getMicroBlog();
        assertFalse(stored.isEmpty() || stored.contains(","));
        assertTrue(held(stored));
    }

    @Test
    public void aRefusedAccessTokenKeepsTheEarlierPostsAndPostsNothing() throws Exception {
        // An earlier post made directly through TAPI and stored on the trip as its posts.
        String old = new JSONObject(new TAPI("1.0").add(null, "json", "old", null)).getJSONObject("data").getString("id");
        trips.updateMicroBlog(tripId, old);
        EditDiaryActivity activity = open();
        diary(activity).setText("Day one");
        IntentForResult request = authorize(activity);
        // Taken after authorize, so only this share's posts could move the numbering.
        long before = nextId();
        // The authorize screen answers 1 but with its request token not authorized (no verifier).
        shadowOf(activity).receiveResult(request.intent, 1, new Intent().putExtras(request.intent));
        assertEquals(activity.getString(R.string.string_sharemicroblogfailed), waitForMessage(ShadowAlertDialog.getLatestAlertDialog()));
        // before + 1 means only nextId's own probe used an id, so the share posted nothing.
        assertEquals(before + 1, nextId());
        // The earlier post is still on the server and still listed on the trip.
        assertTrue(held(old));
        assertEquals(old, trips.getTrip(tripId).getMicroBlog());
    }

    @Test
    public void aBracketLeftOpenKeepsTheRestOfTheDiary() throws Exception {
        // Unclosed brackets are not markers, so the text must come through load and save
        // unchanged.
        trips.updateDiary(tripId, "Day [one [two");
        EditDiaryActivity activity = open();
        assertEquals("Day [one [two", diary(activity).getText().toString());
        saveAndWait(activity);
        assertEquals("Day [one [two", trips.getTrip(tripId).getDiary());
    }

    @Test
    public void helpShowsTheDiaryHelp() {
        EditDiaryActivity activity = open();
        more(activity, R.id.btnHelp);
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        // The dialog's help text view shows the diary help string.
        assertEquals(activity.getString(R.string.help_editdiary), ((TextView) help.findViewById(R.id.txtHelp)).getText().toString());
    }

    @Test
    public void savingTheTripKeepsItsDiaryAndPosts() {
        trips.updateDiary(tripId, "Day one");
        // Post ids are stored as one comma-separated string.
        trips.updateMicroBlog(tripId, "7,8");
        Trip trip = trips.getTrip(tripId);
        trip.setDestination("C");
        List<Route> routes = trips.getTripRoutes(tripId);
        // After the trip and its routes are updated, the destination changes while the diary and
        // post ids stay as they were.
        assertTrue(trips.updateTrip(trip, routes));
        trip = trips.getTrip(tripId);
        assertEquals("C", trip.getDestination());
        assertEquals("Day one", trip.getDiary());
        assertEquals("7,8", trip.getMicroBlog());
    }
}

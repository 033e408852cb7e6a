/*
 * Exercises the journey screens end to end under Robolectric: creating and editing a journey, the
 * overview's summary rows, the picture gallery and the zoom view. Test data is inserted through
 * the services. Within each test the pictures are generated with distinct widths, so shownWidth
 * can tell which picture a view displays. Each screen is built from the intent its predecessor
 * started, and waitUntil polls for content that appears only after setup returns. The zoom checks
 * read the source and destination rectangles that ImageZoomView's onDraw passes to a Recorder
 * canvas, rather than reading pixels.
 */
package com.dorvotor.android.traveller.ui;

import static com.dorvotor.android.traveller.ui.TestSupport.addJourney;
import static com.dorvotor.android.traveller.ui.TestSupport.assertHelp;
import static com.dorvotor.android.traveller.ui.TestSupport.chooseContextItem;
import static com.dorvotor.android.traveller.ui.TestSupport.launch;
import static com.dorvotor.android.traveller.ui.TestSupport.message;
import static com.dorvotor.android.traveller.ui.TestSupport.pick;
import static com.dorvotor.android.traveller.ui.TestSupport.pickBroken;
import static com.dorvotor.android.traveller.ui.TestSupport.pickDate;
import static com.dorvotor.android.traveller.ui.TestSupport.picture;
import static com.dorvotor.android.traveller.ui.TestSupport.saveAndWait;
import static com.dorvotor.android.traveller.ui.TestSupport.setUpStorage;
import static com.dorvotor.android.traveller.ui.TestSupport.settle;
import static com.dorvotor.android.traveller.ui.TestSupport.started;
import static com.dorvotor.android.traveller.ui.TestSupport.text;
import static com.dorvotor.android.traveller.ui.TestSupport.type;
import static com.dorvotor.android.traveller.ui.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ZoomControls;

import com.dorvotor.android.traveller.R;
import com.dorvotor.android.traveller.models.Action;
import com.dorvotor.android.traveller.models.Equipment;
import com.dorvotor.android.traveller.models.FineFood;
import com.dorvotor.android.traveller.models.Hotel;
import com.dorvotor.android.traveller.models.Insurance;
import com.dorvotor.android.traveller.models.Member;
import com.dorvotor.android.traveller.models.Note;
import com.dorvotor.android.traveller.models.ScenicSpot;
import com.dorvotor.android.traveller.models.SpecialtyProduct;
import com.dorvotor.android.traveller.models.Trip;
import com.dorvotor.android.traveller.services.ActionService;
import com.dorvotor.android.traveller.services.EquipmentService;
import com.dorvotor.android.traveller.services.InsuranceService;
import com.dorvotor.android.traveller.services.MemberService;
import com.dorvotor.android.traveller.services.NoteService;
import com.dorvotor.android.traveller.services.TripService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class JourneysTest {
    /**
     * Root of external storage: the tests expect saved journey pictures under its
     * "Traveller/.Files" folder and take chosen pictures from "DCIM".
     */
    private File external;
    private Context context;

    @Before
    public void setUp() {
        setUpStorage();
        external = Environment.getExternalStorageDirectory();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Builds an activity from a captured intent and runs it through setup's full lifecycle, so the
     * screen receives exactly the extras its predecessor sent.
     */
    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Reads the width of the bitmap a view shows, assuming its drawable is a BitmapDrawable; any
     * other drawable makes the cast throw ClassCastException.
     */
    private static int shownWidth(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void addJourneyFromTheMainScreenSavesItAndTheListShowsIt() throws Exception {
        // The chosen picture lives outside the app folder, so saving has to copy it.
        File chosen = picture(new File(external, "DCIM"), "beach.png", 40, 30);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.btnAddAction).performClick();
        Intent intent = started(main.get(), EditActionActivity.class);
        // A new journey is opened with no extras at all, and the edit screen then shows the
        // new-journey title.
        assertNull(intent.getExtras());

        EditActionActivity edit = start(EditActionActivity.class, intent);
        assertEquals(edit.getString(R.string.title_newaction), text(edit, R.id.txtTitle));
        type(edit, R.id.txtName, "Coast");
        type(edit, R.id.txtDescription, "Along the sea");
        // Month arguments are zero-based: 4 is saved as the fifth month.
        pickDate(edit, R.id.txtDepartureDate, 2026, 4, 1);
        pickDate(edit, R.id.txtBackHomeDate, 2026, 4, 3);
        pick(edit, chosen);
        // The preview already shows the chosen 40-pixel-wide picture before the save.
        assertEquals(40, shownWidth((ImageView) edit.findViewById(R.id.imgAction)));
        saveAndWait(edit);

        List<Action> actions = new ActionService(context).getActions();
        assertEquals(1, actions.size());
        Action saved = actions.get(0);
        assertEquals("Coast", saved.getName());
        assertEquals("Along the sea", saved.getDescription());
        assertEquals("2026-05-01", saved.getDepartureDate());
        assertEquals("2026-05-03", saved.getBackHomeDate());
        File copy = new File(saved.getImage());
        // The copy goes into Traveller/.Files and keeps the original's extension and length.
        assertEquals(new File(external, "Traveller/.Files"), copy.getParentFile());
        assertTrue(copy.getName().endsWith(".png") && copy.length() == chosen.length());

        // Pausing and resuming the main screen reloads its list. The list fills only after resume
        // returns, hence the wait.
        main.pause().resume();
        final ListView list = main.get().findViewById(R.id.listAction);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Coast", text(row, R.id.txtName));
    }

    @Test
    public void addJourneyWithoutANameSaysSoAndSavesNothing() throws Exception {
        EditActionActivity edit = launch(EditActionActivity.class).get();
        // A name made only of spaces counts as empty.
        type(edit, R.id.txtName, "   ");
        edit.findViewById(R.id.btnSave).performClick();
        assertEquals(edit.getString(R.string.string_notentersubject), message());
        // The screen stays open after the refusal.
        assertFalse(edit.isFinishing());
        assertTrue(new ActionService(context).getActions().isEmpty());
    }

    @Test
    public void editJourneyFromTheOverviewUpdatesItAndDropsTheReplacedPicture() throws Exception {
        File dir = new File(external, "Traveller/.Files");
        // The old picture already sits in the app folder, where a saved picture would be.
        File old = picture(dir, "old.png", 20, 20);
        int actionId = addJourney("Coast", "Along the sea", old.getAbsolutePath());
        ActionDetailsActivity details = launch(ActionDetailsActivity.class, "ActionId", actionId).get();
        details.findViewById(R.id.btnEdit).performClick();
        // The edit screen is built from the intent that the overview's edit button started.
        EditActionActivity edit = start(EditActionActivity.class, started(details, EditActionActivity.class));

        assertEquals(edit.getString(R.string.title_actionsubject), text(edit, R.id.txtTitle));
        assertEquals("Coast", text(edit, R.id.txtName));
        assertEquals("Along the sea", text(edit, R.id.txtDescription));
        assertEquals("2026-05-01", text(edit, R.id.txtDepartureDate));
        assertEquals("2026-05-03", text(edit, R.id.txtBackHomeDate));
        // The stored 20-pixel picture is shown when the screen opens.
        assertEquals(20, shownWidth((ImageView) edit.findViewById(R.id.imgAction)));

        type(edit, R.id.txtName, "Coast road");
        pick(edit, picture(new File(external, "DCIM"), "new.png", 50, 10));
        saveAndWait(edit);

        Action saved = new ActionService(context).getAction(actionId);
        assertEquals("Coast road", saved.getName());
        assertEquals(dir, new File(saved.getImage()).getParentFile());
        assertTrue(new File(saved.getImage()).exists());
        // Saving a newly picked picture copies it into the same folder and deletes the file it
        // replaced.
        assertFalse(old.exists());
    }

    @Test
    public void aPickWhoseCopyBreaksOffKeepsTheStoredPicture() throws Exception {
        File old = picture(new File(external, "Traveller/.Files"), "old.png", 20, 20);
        int actionId = addJourney("Coast", "Along the sea", old.getAbsolutePath());
        EditActionActivity edit = launch(EditActionActivity.class, "ActionId", actionId).get();
        // A broken pick shows the failure message; the save after it must keep the old path and
        // the old file.
        pickBroken(edit, "broken.png");
        assertEquals(edit.getString(R.string.string_chooseimagefailed), message());
        saveAndWait(edit);
        assertEquals(old.getAbsolutePath(), new ActionService(context).getAction(actionId).getImage());
        assertTrue(old.exists());
    }

    @Test
    public void overviewSummarisesTheJourneyAndEachRowOpensItsScreen() throws Exception {
        int actionId = addJourney("Coast", "Along the sea", null);
        TripService trips = new TripService(context);
        // Two trips, A to B and B to C, chain into the route "A->B->C" on the overview; insertTrip
        // must report success for each.
        assertTrue(trips.insertTrip(new Trip(0, actionId, 1, "A", "B", 10, 0, "", ""), new ArrayList<>()));
        assertTrue(trips.insertTrip(new Trip(0, actionId, 2, "B", "C", 10, 0, "", ""), new ArrayList<>()));
        new MemberService(context).insertMember(new Member(0, actionId, "Ann", "F", "1990-01-01", "X1", "", null));
        new MemberService(context).insertMember(new Member(0, actionId, "Bob", "M", "1990-01-01", "X2", "", null));
        new InsuranceService(context).insertInsurance(new Insurance(0, actionId, "Travel", "P1", "Ann", "Ann",
                "2026-05-01", "2026-05-03", new BigDecimal("12"), "Co", "1"));
        new NoteService(context).insertNote(new Note(0, actionId, "Passport"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView list = main.findViewById(R.id.listAction);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ActionDetailsActivity details = start(ActionDetailsActivity.class, started(main, ActionDetailsActivity.class));

        assertEquals("Coast", text(details, R.id.txtTitle));
        ListView more = details.findViewById(R.id.listMore);
        String notEntered = details.getString(R.string.string_notenter);
        // Expected descriptions in overview order: the route, the member names joined by a comma,
        // not-entered for equipment because none was added, the insurance name, the note line
        // formatted with count 1 and its text, and not-entered for the summary.
        String[] expected = {"A->B->C", "Ann,Bob", notEntered, "Travel",
                String.format(details.getString(R.string.string_notedescription), 1, "Passport"), notEntered};
        String[] names = {details.getString(R.string.menu_trip), details.getString(R.string.menu_member),
                details.getString(R.string.menu_equipment), details.getString(R.string.menu_insurance),
                details.getString(R.string.menu_note), details.getString(R.string.menu_summary)};
        Class<?>[] screens = {ActionTripsActivity.class, ActionMembersActivity.class, ActionEquipmentsActivity.class,
                ActionInsurancesActivity.class, ActionNotesActivity.class, ActionSummariesActivity.class};
        // Six fixed rows, one per section, and each one opens its own screen.
        assertEquals(6, more.getAdapter().getCount());
        for (int i = 0; i < 6; i++) {
            @SuppressWarnings("unchecked")
            Map<String, Object> item = (Map<String, Object>) more.getAdapter().getItem(i);
            assertEquals(names[i], item.get("txtName"));
            assertEquals(expected[i], item.get("txtDescription"));
            // Clicking a row must start its screen with this journey's id; the default of -1 makes
            // a missing extra fail the check.
            more.performItemClick(null, i, i);
            assertEquals(actionId, started(details, screens[i]).getIntExtra("ActionId", -1));
        }

        assertHelp(details, R.string.help_actiondetails);
    }

    @Test
    public void galleryShowsEveryPictureOfTheJourneyAndTheSelectedOneLarge() throws Exception {
        File dir = new File(external, "Traveller/.Files");
        // The pictures get widths 11 to 18 in the order the gallery is expected to list them:
        // journey, member, equipment, scenic spot, fine food, specialty product, hotel and diary.
        int actionId = addJourney("Coast", "Along the sea", picture(dir, "a.png", 11, 5).getAbsolutePath());
        new MemberService(context).insertMember(new Member(0, actionId, "Ann", "F", "1990-01-01", "X1", "",
                picture(dir, "m.png", 12, 5).getAbsolutePath()));
        // Bob's empty image path adds no picture.
        new MemberService(context).insertMember(new Member(0, actionId, "Bob", "M", "1990-01-01", "X2", "", ""));
        new EquipmentService(context).insertEquipment(new Equipment(0, actionId, "Tent", "", "", BigDecimal.ONE, 1,
                BigDecimal.ONE, "", picture(dir, "e.png", 13, 5).getAbsolutePath()));
        TripService trips = new TripService(context);
        assertTrue(trips.insertTrip(new Trip(0, actionId, 1, "A", "B", 10, 0, "", ""), new ArrayList<>()));
        int tripId = trips.getActionTrips(actionId).get(0).getTripId();
        trips.insertScenicSpot(new ScenicSpot(0, tripId, actionId, "Falls", "", "5", picture(dir, "s.png", 14, 5).getAbsolutePath()));
        trips.insertFineFood(new FineFood(0, tripId, actionId, "Fish", "", "5", picture(dir, "f.png", 15, 5).getAbsolutePath()));
        trips.insertSpecialtyProduct(new SpecialtyProduct(0, tripId, actionId, "Tea", "", "5", picture(dir, "p.png", 16, 5).getAbsolutePath()));
        trips.insertHotel(new Hotel(0, tripId, actionId, "Inn", "", "5", "1", picture(dir, "h.png", 17, 5).getAbsolutePath()));
        // Only the first [img:...] tag names an existing file. The missing path and the [note:x]
        // tag must add no picture, which keeps the count at 8.
        trips.updateDiary(tripId, "Day [img:" + picture(dir, "d.png", 18, 5).getAbsolutePath()
                + "] and [img:/nowhere/x.png] and [note:x]");

        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView list = main.findViewById(R.id.listAction);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // A context menu item on the journey row opens the gallery for that journey.
        chooseContextItem(main, 1, 0);
        ActionGalleryActivity activity = start(ActionGalleryActivity.class, started(main, ActionGalleryActivity.class));
        final Gallery gallery = activity.findViewById(R.id.gallery);
        waitUntil(() -> gallery.getAdapter() != null);

        assertEquals(8, gallery.getAdapter().getCount());
        for (int i = 0; i < 8; i++) {
            // Position i shows width 11 + i, which confirms the order and that no picture appears
            // twice.
            assertEquals(11 + i, shownWidth((ImageView) gallery.getAdapter().getView(i, null, gallery)));
        }
        final ImageSwitcher switcher = activity.findViewById(R.id.switcher);
        // Position 6 is the 17-pixel hotel picture, which the switcher must show large once it has
        // loaded.
        gallery.setSelection(6);
        waitUntil(() -> ((ImageView) switcher.getCurrentView()).getDrawable() != null
                && shownWidth((ImageView) switcher.getCurrentView()) == 17);
    }

    /** Records where the zoom view draws its picture. */
    private static class Recorder extends Canvas {
        /**
         * The last source rectangle passed in; it is null when the whole bitmap was drawn without
         * a source rectangle.
         */
        Rect src;
        /**
         * The area of the canvas that the bitmap was drawn into.
         */
        Rect dst;

        /**
         * Only this drawBitmap overload is captured, so draws through other overloads leave the
         * fields unchanged. Both rectangles are copied, so the record keeps its values even if the
         * view reuses the same Rect objects for later draws.
         */
        @Override
        public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
            this.src = src == null ? null : new Rect(src);
            this.dst = new Rect(dst);
        }
    }

    /**
     * Calls onDraw directly with a recording canvas, so the test reads the rectangles the view
     * would draw with.
     */
    private static Recorder draw(ImageZoomView view) {
        Recorder canvas = new Recorder();
        view.onDraw(canvas);
        return canvas;
    }

    /**
     * Opens the zoom screen the way a user does. Tapping the journey picture on the edit screen
     * must start ImageZoomActivity with the picture's path in the "Image" extra. The method
     * returns only once the progress bar is gone, which marks the end of loading.
     */
    private ImageZoomActivity zoom(File image) throws Exception {
        int actionId = addJourney("Coast", "Along the sea", image.getAbsolutePath());
        EditActionActivity edit = launch(EditActionActivity.class, "ActionId", actionId).get();
        edit.findViewById(R.id.imgAction).performClick();
        Intent intent = started(edit, ImageZoomActivity.class);
        assertEquals(image.getAbsolutePath(), intent.getStringExtra("Image"));
        final ImageZoomActivity activity = start(ImageZoomActivity.class, intent);
        waitUntil(() -> activity.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return activity;
    }

    /**
     * The shorter side is compared because the source rectangle may take the view's aspect rather
     * than that of the square picture.
     */
    private static int shortSide(Rect rect) {
        return Math.min(rect.width(), rect.height());
    }

    /**
     * Sends one touch event whose down time and event time are equal, and recycles the event after
     * dispatch.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void imageZoomShowsThePictureZoomsWithTheButtonsAndPansOnDragAndNeverZoomsToZero() throws Exception {
        ImageZoomActivity activity = zoom(picture(new File(external, "Traveller/.Files"), "z.png", 100, 100));
        ImageZoomView view = activity.findViewById(R.id.imageZoomView);
        // The view needs a laid-out size for the drawn rectangles below to mean anything.
        assertTrue(view.getWidth() > 0 && view.getHeight() > 0);
        Recorder whole = draw(view);
        // Without zoom, the whole 100 by 100 picture is the source.
        assertEquals(new Rect(0, 0, 100, 100), whole.src);

        ZoomControls controls = activity.findViewById(R.id.imageZoomControls);
        // The zoom controls' first child is zoom-out and the second is zoom-in.
        View zoomOut = controls.getChildAt(0);
        View zoomIn = controls.getChildAt(1);
        zoomIn.performClick();
        zoomIn.performClick();
        // Two zoom-ins leave a source side of 100 / 1.5, about 67, so each step is 0.25. One
        // zoom-out then gives 100 / 1.25 = 80, still centred at x 50.
        assertEquals(100 / 1.5, shortSide(draw(view).src), 1.5);
        zoomOut.performClick();
        Recorder zoomed = draw(view);
        assertEquals(100 / 1.25, shortSide(zoomed.src), 1.5);
        assertEquals(50, zoomed.src.centerX(), 1);

        // Dragging right by a tenth of the view width must move the visible area left by more than
        // 3 source pixels.
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        touch(view, MotionEvent.ACTION_MOVE, 100 + view.getWidth() / 10f, 100);
        touch(view, MotionEvent.ACTION_UP, 100 + view.getWidth() / 10f, 100);
        assertTrue(draw(view).src.centerX() < zoomed.src.centerX() - 3);

        // Eight more zoom-outs from 1.25 at 0.25 per step would pass zero. The drawn width must
        // still be positive and smaller than the view.
        for (int i = 0; i < 8; i++) {
            zoomOut.performClick();
        }
        Recorder small = draw(view);
        assertTrue(small.dst.width() > 0 && small.dst.width() < view.getWidth());
    }

    @Test
    public void galleryResumedDuringOrAfterItsLoadShowsItsPicturesOnceAndNoDialogStays() throws Exception {
        // The journey has only its own picture, so the gallery should end up with exactly one
        // item.
        int actionId = addJourney("Coast", "", picture(new File(external, "Traveller/.Files"), "a.png", 11, 5).getAbsolutePath());
        // Without setup's visible step the first load still runs when the second resume comes.
        ActivityController<ActionGalleryActivity> controller = Robolectric.buildActivity(ActionGalleryActivity.class,
                new Intent(context, ActionGalleryActivity.class).putExtra("ActionId", actionId)).create().start().resume().pause().resume();
        // Lets pending work finish before the dialog and count checks.
        settle();
        // No progress dialog may remain showing after the overlapping loads.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        Gallery gallery = controller.get().findViewById(R.id.gallery);
        assertEquals(1, gallery.getAdapter().getCount());

        // A later pause and resume, after the load has finished, must reload without doubling the
        // picture.
        controller.visible().pause().resume();
        settle();
        assertEquals(1, gallery.getAdapter().getCount());
    }
}

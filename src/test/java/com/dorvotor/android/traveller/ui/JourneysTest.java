package com.dorvotor.android.traveller.ui;

import static com.dorvotor.android.traveller.ui.MainTest.picture;
import static com.dorvotor.android.traveller.ui.MainTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class JourneysTest {
    private File external;
    private Context context;

    /** The image picker's answer: a content Uri whose column 1 is the file's path. */
    public static class Picker extends ContentProvider {
        static File file;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "_data"});
            cursor.addRow(new Object[] {1, file.getAbsolutePath()});
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        external = Environment.getExternalStorageDirectory();
        context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(Picker.class, "journeys.picker");
    }

    private int addJourney(String name, String image) {
        Action action = new Action(0, name, "Along the sea", "2026-05-01", "2026-05-03", "", image);
        ActionService service = new ActionService(context);
        assertTrue(service.insertAction(action));
        List<Action> all = service.getActions();
        return all.get(all.size() - 1).getActionId();
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static Intent started(Activity activity, Class<?> type) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static Intent withActionId(Class<?> type, int actionId) {
        return new Intent(RuntimeEnvironment.getApplication(), type).putExtra("ActionId", actionId);
    }

    private static void pickDate(View field, int year, int month, int day) {
        field.performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pickImage(Activity activity, File file) {
        Picker.file = file;
        activity.findViewById(R.id.btnBrowseImages).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://journeys.picker/images/1")));
    }

    private static int shownWidth(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
    }

    private static void saveAndWait(final Activity activity) throws Exception {
        activity.findViewById(R.id.btnSave).performClick();
        waitUntil(activity::isFinishing);
    }

    @Test
    public void addJourneyFromTheMainScreenSavesItAndTheListShowsIt() throws Exception {
        File chosen = picture(new File(external, "DCIM"), "beach.png", 40, 30);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.btnAddAction).performClick();
        Intent intent = started(main.get(), EditActionActivity.class);
        assertNull(intent.getExtras());

        EditActionActivity edit = start(EditActionActivity.class, intent);
        assertEquals(edit.getString(R.string.title_newaction), ((TextView) edit.findViewById(R.id.txtTitle)).getText().toString());
        ((EditText) edit.findViewById(R.id.txtName)).setText("Coast");
        ((EditText) edit.findViewById(R.id.txtDescription)).setText("Along the sea");
        pickDate(edit.findViewById(R.id.txtDepartureDate), 2026, 4, 1);
        pickDate(edit.findViewById(R.id.txtBackHomeDate), 2026, 4, 3);
        pickImage(edit, chosen);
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
        assertEquals(new File(external, "Traveller/.Files"), copy.getParentFile());
        assertTrue(copy.getName().endsWith(".png") && copy.length() == chosen.length());

        main.pause().resume();
        final ListView list = main.get().findViewById(R.id.listAction);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Coast", ((TextView) row.findViewById(R.id.txtName)).getText().toString());
    }

    @Test
    public void addJourneyWithoutANameSaysSoAndSavesNothing() throws Exception {
        EditActionActivity edit = start(EditActionActivity.class, new Intent(context, EditActionActivity.class));
        ((EditText) edit.findViewById(R.id.txtName)).setText("   ");
        edit.findViewById(R.id.btnSave).performClick();
        assertEquals(edit.getString(R.string.string_notentersubject),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(edit.isFinishing());
        assertTrue(new ActionService(context).getActions().isEmpty());
    }

    @Test
    public void editJourneyFromTheOverviewUpdatesItAndDropsTheReplacedPicture() throws Exception {
        File dir = new File(external, "Traveller/.Files");
        File old = picture(dir, "old.png", 20, 20);
        int actionId = addJourney("Coast", old.getAbsolutePath());
        ActionDetailsActivity details = start(ActionDetailsActivity.class, withActionId(ActionDetailsActivity.class, actionId));
        details.findViewById(R.id.btnEdit).performClick();
        EditActionActivity edit = start(EditActionActivity.class, started(details, EditActionActivity.class));

        assertEquals(edit.getString(R.string.title_actionsubject), ((TextView) edit.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals("Coast", ((TextView) edit.findViewById(R.id.txtName)).getText().toString());
        assertEquals("Along the sea", ((TextView) edit.findViewById(R.id.txtDescription)).getText().toString());
        assertEquals("2026-05-01", ((TextView) edit.findViewById(R.id.txtDepartureDate)).getText().toString());
        assertEquals("2026-05-03", ((TextView) edit.findViewById(R.id.txtBackHomeDate)).getText().toString());
        assertEquals(20, shownWidth((ImageView) edit.findViewById(R.id.imgAction)));

        ((EditText) edit.findViewById(R.id.txtName)).setText("Coast road");
        pickImage(edit, picture(new File(external, "DCIM"), "new.png", 50, 10));
        saveAndWait(edit);

        Action saved = new ActionService(context).getAction(actionId);
        assertEquals("Coast road", saved.getName());
        assertEquals(dir, new File(saved.getImage()).getParentFile());
        assertTrue(new File(saved.getImage()).exists());
        assertFalse(old.exists());
    }

    @Test
    public void overviewSummarisesTheJourneyAndEachRowOpensItsScreen() throws Exception {
        int actionId = addJourney("Coast", null);
        TripService trips = new TripService(context);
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

        assertEquals("Coast", ((TextView) details.findViewById(R.id.txtTitle)).getText().toString());
        ListView more = details.findViewById(R.id.listMore);
        String notEntered = details.getString(R.string.string_notenter);
        String[] expected = {"A->B->C", "Ann,Bob", notEntered, "Travel",
                String.format(details.getString(R.string.string_notedescription), 1, "Passport"), notEntered};
        String[] names = {details.getString(R.string.menu_trip), details.getString(R.string.menu_member),
                details.getString(R.string.menu_equipment), details.getString(R.string.menu_insurance),
                details.getString(R.string.menu_note), details.getString(R.string.menu_summary)};
        Class<?>[] screens = {ActionTripsActivity.class, ActionMembersActivity.class, ActionEquipmentsActivity.class,
                ActionInsurancesActivity.class, ActionNotesActivity.class, ActionSummariesActivity.class};
        assertEquals(6, more.getAdapter().getCount());
        for (int i = 0; i < 6; i++) {
            @SuppressWarnings("unchecked")
            Map<String, Object> item = (Map<String, Object>) more.getAdapter().getItem(i);
            assertEquals(names[i], item.get("txtName"));
            assertEquals(expected[i], item.get("txtDescription"));
            more.performItemClick(null, i, i);
            assertEquals(actionId, started(details, screens[i]).getIntExtra("ActionId", -1));
        }

        details.findViewById(R.id.btnHelp).performClick();
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        assertEquals(details.getString(R.string.help_actiondetails),
                ((TextView) help.findViewById(R.id.txtHelp)).getText().toString());
    }

    @Test
    public void galleryShowsEveryPictureOfTheJourneyAndTheSelectedOneLarge() throws Exception {
        File dir = new File(external, "Traveller/.Files");
        int actionId = addJourney("Coast", picture(dir, "a.png", 11, 5).getAbsolutePath());
        new MemberService(context).insertMember(new Member(0, actionId, "Ann", "F", "1990-01-01", "X1", "",
                picture(dir, "m.png", 12, 5).getAbsolutePath()));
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
        trips.updateDiary(tripId, "Day [img:" + picture(dir, "d.png", 18, 5).getAbsolutePath()
                + "] and [img:/nowhere/x.png] and [note:x]");

        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView list = main.findViewById(R.id.listAction);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        main.onContextItemSelected(new RoboMenuItem(1) {
            @Override
            public ContextMenuInfo getMenuInfo() {
                return new AdapterContextMenuInfo(null, 0, 0);
            }
        });
        ActionGalleryActivity activity = start(ActionGalleryActivity.class, started(main, ActionGalleryActivity.class));
        final Gallery gallery = activity.findViewById(R.id.gallery);
        waitUntil(() -> gallery.getAdapter() != null);

        assertEquals(8, gallery.getAdapter().getCount());
        for (int i = 0; i < 8; i++) {
            assertEquals(11 + i, shownWidth((ImageView) gallery.getAdapter().getView(i, null, gallery)));
        }
        final ImageSwitcher switcher = activity.findViewById(R.id.switcher);
        gallery.setSelection(6);
        waitUntil(() -> ((ImageView) switcher.getCurrentView()).getDrawable() != null
                && shownWidth((ImageView) switcher.getCurrentView()) == 17);
    }

    /** Records where the zoom view draws its picture. */
    private static class Recorder extends Canvas {
        Rect src;
        Rect dst;

        @Override
        public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
            this.src = src == null ? null : new Rect(src);
            this.dst = new Rect(dst);
        }
    }

    private static Recorder draw(ImageZoomView view) {
        Recorder canvas = new Recorder();
        view.onDraw(canvas);
        return canvas;
    }

    private ImageZoomActivity zoom(File image) throws Exception {
        int actionId = addJourney("Coast", image.getAbsolutePath());
        EditActionActivity edit = start(EditActionActivity.class, withActionId(EditActionActivity.class, actionId));
        edit.findViewById(R.id.imgAction).performClick();
        Intent intent = started(edit, ImageZoomActivity.class);
        assertEquals(image.getAbsolutePath(), intent.getStringExtra("Image"));
        final ImageZoomActivity activity = start(ImageZoomActivity.class, intent);
        waitUntil(() -> activity.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return activity;
    }

    private static int shortSide(Rect rect) {
        return Math.min(rect.width(), rect.height());
    }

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
        assertTrue(view.getWidth() > 0 && view.getHeight() > 0);
        Recorder whole = draw(view);
        assertEquals(new Rect(0, 0, 100, 100), whole.src);

        ZoomControls controls = activity.findViewById(R.id.imageZoomControls);
        View zoomOut = controls.getChildAt(0);
        View zoomIn = controls.getChildAt(1);
        zoomIn.performClick();
        zoomIn.performClick();
        assertEquals(100 / 1.5, shortSide(draw(view).src), 1.5);
        zoomOut.performClick();
        Recorder zoomed = draw(view);
        assertEquals(100 / 1.25, shortSide(zoomed.src), 1.5);
        assertEquals(50, zoomed.src.centerX(), 1);

        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        touch(view, MotionEvent.ACTION_MOVE, 100 + view.getWidth() / 10f, 100);
        touch(view, MotionEvent.ACTION_UP, 100 + view.getWidth() / 10f, 100);
        assertTrue(draw(view).src.centerX() < zoomed.src.centerX() - 3);

        for (int i = 0; i < 8; i++) {
            zoomOut.performClick();
        }
        Recorder small = draw(view);
        assertTrue(small.dst.width() > 0 && small.dst.width() < view.getWidth());
    }
}

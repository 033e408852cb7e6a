package com.dorvotor.android.traveller.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.ContextMenu.ContextMenuInfo;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvotor.android.traveller.R;
import com.dorvotor.android.traveller.models.Action;
import com.dorvotor.android.traveller.models.FineFood;
import com.dorvotor.android.traveller.models.Hotel;
import com.dorvotor.android.traveller.models.ScenicSpot;
import com.dorvotor.android.traveller.models.SpecialtyProduct;
import com.dorvotor.android.traveller.models.Trip;
import com.dorvotor.android.traveller.services.ActionService;
import com.dorvotor.android.traveller.services.TripService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Hotels, fine foods, scenic spots and specialty products of a trip; each test runs through all four kinds. */
@RunWith(RobolectricTestRunner.class)
public class TripItemsTest {
    static final int HOTEL = 0, FOOD = 1, SPOT = 2, PRODUCT = 3;
    static final Class<?>[] LISTS = {TripHotelsActivity.class, TripFineFoodsActivity.class,
            TripScenicSpotsActivity.class, TripSpecialtyProductsActivity.class};
    static final Class<?>[] EDITS = {EditHotelActivity.class, EditFineFoodActivity.class,
            EditScenicSpotActivity.class, EditSpecialtyProductActivity.class};
    static final int[] LIST_VIEWS = {R.id.listHotel, R.id.listFineFood, R.id.listScenicSpot, R.id.listSpecialtyProduct};
    static final String[] KEYS = {"HotelId", "FoodId", "SpotId", "ProductId"};
    static final int[] PRICES = {R.id.txtPrice, R.id.txtPrice, R.id.txtCharge, R.id.txtPrice};
    static final int[] LIST_HELP = {R.string.help_triphotels, R.string.help_tripfinefoods,
            R.string.help_tripscenicspots, R.string.help_tripspecialtyproducts};
    static final int[] EDIT_HELP = {R.string.help_edithotel, R.string.help_editfinefood,
            R.string.help_editscenicspot, R.string.help_editspecialtyproduct};
    static final String AUTHORITY = "traveller.items.test";

    /** The image picker: a content Uri whose query gives the file path in column 1. */
    public static class Pictures extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "_data"});
            cursor.addRow(new Object[] {1, uri.getPath()});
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

    File external;
    TripService service;
    int actionId;
    int[] trips;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        external = Environment.getExternalStorageDirectory();
        Robolectric.setupContentProvider(Pictures.class, AUTHORITY);
        service = new TripService(RuntimeEnvironment.getApplication());
        ActionService actions = new ActionService(RuntimeEnvironment.getApplication());
        Action action = new Action(0, "Coast", "", "2026-05-01", "2026-05-03", "", null);
        assertTrue(actions.insertAction(action));
        actionId = actions.getActions().get(0).getActionId();
        for (int day = 1; day <= 2; day++) {
            assertTrue(service.insertTrip(new Trip(0, actionId, day, "A", "B", 10, 0, "", ""), new ArrayList<>()));
        }
        List<Trip> list = service.getActionTrips(actionId);
        trips = new int[] {list.get(0).getTripId(), list.get(1).getTripId()};
    }

    static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    File picture(String name, int width) throws Exception {
        File dir = new File(external, "Pictures");
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Starts a list screen as trip details does, with ActionId and TripId, and waits for n rows. */
    static Activity startList(Class<?> screen, int actionId, int tripId, int listId, int rows) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("ActionId", actionId).putExtra("TripId", tripId);
        @SuppressWarnings("unchecked")
        Activity activity = Robolectric.buildActivity((Class<Activity>) screen, intent).setup().get();
        waitRows((ListView) activity.findViewById(listId), rows);
        return activity;
    }

    static void waitRows(final ListView list, final int rows) throws Exception {
        waitUntil(() -> rows == 0 ? !ShadowDialog.getLatestDialog().isShowing()
                : list.getAdapter() != null && list.getAdapter().getCount() == rows);
    }

    static ActivityController<Activity> startNext(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<Activity> screen = (Class<Activity>) classOf(intent);
        return Robolectric.buildActivity(screen, intent).setup();
    }

    static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static void chooseContextItem(Activity activity, int item, final int position) {
        activity.onContextItemSelected(new RoboMenuItem(item) {
            @Override
            public ContextMenuInfo getMenuInfo() {
                return new AdapterContextMenuInfo(null, position, position);
            }
        });
    }

    static void clickMore(Activity activity, int button) {
        activity.findViewById(R.id.btnMore).performClick();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    void pick(Activity edit, File file) {
        ShadowActivity.IntentForResult request = shadowOf(edit).peekNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        Uri uri = Uri.parse("content://" + AUTHORITY + file.getAbsolutePath());
        shadowOf(edit).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(edit).clearNextStartedActivities();
    }

    void insert(int kind, int tripId, String name, String description, String price, String image) {
        boolean done;
        switch (kind) {
            case HOTEL: done = service.insertHotel(new Hotel(0, tripId, actionId, name, description, price, "555", image)); break;
            case FOOD: done = service.insertFineFood(new FineFood(0, tripId, actionId, name, description, price, image)); break;
            case SPOT: done = service.insertScenicSpot(new ScenicSpot(0, tripId, actionId, name, description, price, image)); break;
            default: done = service.insertSpecialtyProduct(new SpecialtyProduct(0, tripId, actionId, name, description, price, image));
        }
        assertTrue(done);
    }

    /** The trip's rows of one kind as {id, name, description, price or charge, image, tel}. */
    List<String[]> rows(int kind, int tripId) {
        List<String[]> out = new ArrayList<>();
        switch (kind) {
            case HOTEL:
                for (Hotel h : service.getTripHotels(tripId)) out.add(new String[] {"" + h.getHotelId(), h.getName(), h.getDescription(), h.getPrice(), h.getImage(), h.getTel()});
                break;
            case FOOD:
                for (FineFood f : service.getTripFineFoods(tripId)) out.add(new String[] {"" + f.getFoodId(), f.getName(), f.getDescription(), f.getPrice(), f.getImage(), null});
                break;
            case SPOT:
                for (ScenicSpot s : service.getTripScenicSpots(tripId)) out.add(new String[] {"" + s.getSpotId(), s.getName(), s.getDescription(), s.getCharge(), s.getImage(), null});
                break;
            default:
                for (SpecialtyProduct p : service.getTripSpecialtyProducts(tripId)) out.add(new String[] {"" + p.getProductId(), p.getName(), p.getDescription(), p.getPrice(), p.getImage(), null});
        }
        return out;
    }

    @Test
    public void listShowsThumbnailNameAndDescriptionLine() throws Exception {
        File image = picture("a.png", 40);
        for (int kind = 0; kind < 4; kind++) {
            insert(kind, trips[0], "First", "Nice", "20", image.getAbsolutePath());
            insert(kind, trips[0], "Second", "", "8", null);
            Activity activity = startList(LISTS[kind], actionId, trips[0], LIST_VIEWS[kind], 2);
            ListView list = activity.findViewById(LIST_VIEWS[kind]);
            android.view.View row = list.getAdapter().getView(0, null, list);
            assertEquals("First", ((TextView) row.findViewById(R.id.txtName)).getText().toString());
            assertEquals(kind == HOTEL ? "20555" : "Nice; 20", ((TextView) row.findViewById(R.id.txtDescription)).getText().toString());
            assertEquals(40, ((BitmapDrawable) ((ImageView) row.findViewById(R.id.imgThumb)).getDrawable()).getBitmap().getWidth());
            row = list.getAdapter().getView(1, null, list);
            assertEquals(kind == HOTEL ? "8555" : "8", ((TextView) row.findViewById(R.id.txtDescription)).getText().toString());
            assertTrue(((ImageView) row.findViewById(R.id.imgThumb)).getDrawable() instanceof BitmapDrawable);
        }
    }

    @Test
    public void addAndEditSaveTheFieldsAndThePicture() throws Exception {
        File source = picture("pick.png", 16);
        for (int kind = 0; kind < 4; kind++) {
            Activity list = startList(LISTS[kind], actionId, trips[0], LIST_VIEWS[kind], 0);
            list.findViewById(R.id.btnAdd).performClick();
            Activity edit = startNext(list).get();

            edit.findViewById(R.id.btnSave).performClick();
            assertEquals(edit.getString(R.string.string_notentername), dialogMessage());

            type(edit, R.id.txtName, " Inn ");
            type(edit, R.id.txtDescription, "Quiet");
            type(edit, PRICES[kind], "30");
            if (kind == HOTEL) type(edit, R.id.txtTel, "123");
            edit.findViewById(R.id.btnBrowseImages).performClick();
            pick(edit, source);
            edit.findViewById(R.id.imgThumb).performClick();
            Intent zoom = shadowOf(edit).getNextStartedActivity();
            assertEquals(ImageZoomActivity.class.getName(), zoom.getComponent().getClassName());
            String copy = zoom.getStringExtra("Image");
            assertNotEquals(source.getAbsolutePath(), copy);
            assertTrue(new File(copy).exists());
            edit.findViewById(R.id.btnSave).performClick();
            waitUntil(edit::isFinishing);

            String[] row = rows(kind, trips[0]).get(0);
            assertEquals("Inn|Quiet|30|" + copy + "|" + (kind == HOTEL ? "123" : null),
                    row[1] + "|" + row[2] + "|" + row[3] + "|" + row[4] + "|" + row[5]);

            list = startList(LISTS[kind], actionId, trips[0], LIST_VIEWS[kind], 1);
            ListView listView = list.findViewById(LIST_VIEWS[kind]);
            listView.performItemClick(listView.getAdapter().getView(0, null, listView), 0, 0);
            edit = startNext(list).get();
            assertEquals(Integer.parseInt(row[0]), edit.getIntent().getIntExtra(KEYS[kind], 0));
            assertEquals("Inn", text(edit, R.id.txtName));
            assertEquals("30", text(edit, PRICES[kind]));
            type(edit, R.id.txtName, "Lodge");
            edit.findViewById(R.id.btnBrowseImages).performClick();
            pick(edit, source);
            edit.findViewById(R.id.btnSave).performClick();
            waitUntil(edit::isFinishing);

            List<String[]> now = rows(kind, trips[0]);
            assertEquals(1, now.size());
            assertEquals("Lodge", now.get(0)[1]);
            assertNotEquals(copy, now.get(0)[4]);
            assertTrue(new File(now.get(0)[4]).exists());
            assertFalse("the replaced picture is deleted", new File(copy).exists());
        }
    }

    @Test
    public void deleteAfterConfirmRemovesTheRowAndItsPicture() throws Exception {
        for (int kind = 0; kind < 4; kind++) {
            File image = picture("del" + kind + ".png", 8);
            insert(kind, trips[0], "Gone", "", "1", image.getAbsolutePath());
            insert(kind, trips[0], "Kept", "", "1", null);
            Activity list = startList(LISTS[kind], actionId, trips[0], LIST_VIEWS[kind], 2);

            chooseContextItem(list, 1, 0);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            assertEquals(2, rows(kind, trips[0]).size());

            chooseContextItem(list, 1, 0);
            confirm();
            waitRows((ListView) list.findViewById(LIST_VIEWS[kind]), 1);
            assertEquals("Kept", rows(kind, trips[0]).get(0)[1]);
            assertFalse(image.exists());
        }
    }

    @Test
    public void copyAndPasteIntoAnotherTripMakesANewRowWithItsOwnPicture() throws Exception {
        for (int kind = 0; kind < 4; kind++) {
            File image = picture("copy" + kind + ".png", 8);
            insert(kind, trips[0], "Copied", "Good", "12", image.getAbsolutePath());
            Activity from = startList(LISTS[kind], actionId, trips[0], LIST_VIEWS[kind], 1);
            chooseContextItem(from, 0, 0);

            Activity to = startList(LISTS[kind], actionId, trips[1], LIST_VIEWS[kind], 0);
            clickMore(to, R.id.btnPaste);
            waitRows((ListView) to.findViewById(LIST_VIEWS[kind]), 1);
            String[] pasted = rows(kind, trips[1]).get(0);
            assertEquals("Copied|Good|12", pasted[1] + "|" + pasted[2] + "|" + pasted[3]);
            assertNotEquals(image.getAbsolutePath(), pasted[4]);
            assertTrue(new File(pasted[4]).exists() && image.exists());
            assertEquals(1, rows(kind, trips[0]).size());

            clickMore(to, R.id.btnPaste);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("one copy pastes once", 1, rows(kind, trips[1]).size());
        }
    }

    @Test
    public void helpShowsEachScreensHelp() throws Exception {
        for (int kind = 0; kind < 4; kind++) {
            Activity list = startList(LISTS[kind], actionId, trips[0], LIST_VIEWS[kind], 0);
            clickMore(list, R.id.btnHelp);
            Dialog help = ShadowDialog.getLatestDialog();
            assertTrue(help.isShowing());
            assertEquals(list.getString(LIST_HELP[kind]), ((TextView) help.findViewById(R.id.txtHelp)).getText().toString());

            list.findViewById(R.id.btnAdd).performClick();
            Activity edit = startNext(list).get();
            edit.findViewById(R.id.btnHelp).performClick();
            help = ShadowDialog.getLatestDialog();
            assertEquals(edit.getString(EDIT_HELP[kind]), ((TextView) help.findViewById(R.id.txtHelp)).getText().toString());
        }
    }

    @Test
    public void hotelCallStartsThePhoneCallWithItsTel() throws Exception {
        insert(HOTEL, trips[0], "Inn", "", "20", null);
        Activity list = startList(TripHotelsActivity.class, actionId, trips[0], R.id.listHotel, 1);
        chooseContextItem(list, 2, 0);
        Intent call = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:555", call.getDataString());
    }

    @Test
    public void anUnsavedPictureIsDeletedAndAPathWithoutExtensionFails() throws Exception {
        File source = picture("keep.png", 8);
        File noExtension = picture("noextension", 8);
        for (int kind = 0; kind < 4; kind++) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), EDITS[kind])
                    .putExtra("ActionId", actionId).putExtra("TripId", trips[0]);
            @SuppressWarnings("unchecked")
            ActivityController<Activity> controller = Robolectric.buildActivity((Class<Activity>) EDITS[kind], intent).setup();
            Activity edit = controller.get();
            edit.findViewById(R.id.btnBrowseImages).performClick();
            pick(edit, noExtension);
            assertEquals(edit.getString(R.string.string_chooseimagefailed), dialogMessage());

            edit.findViewById(R.id.btnBrowseImages).performClick();
            pick(edit, source);
            edit.findViewById(R.id.imgThumb).performClick();
            File copy = new File(shadowOf(edit).getNextStartedActivity().getStringExtra("Image"));
            assertTrue(copy.exists());
            controller.pause().stop().destroy();
            assertFalse(copy.exists());
            assertTrue(source.exists());
            assertTrue(rows(kind, trips[0]).isEmpty());
        }
    }
}

/*
 * Runs Robolectric UI tests over the four item screens of a trip: hotels, fine foods, scenic spots
 * and specialty products. Each test loops kind from 0 to 3 and uses it to index the parallel
 * arrays, which select that kind's list screen, edit screen, list view, intent key, table and
 * price field. setUp stores one action with two trips. insert and rows go straight through
 * TripService to seed rows and read them back, while the tests drive the screens through the
 * TestSupport helpers. Pictures come from picture(...), and several tests check on disk that
 * picked pictures are copied and that copies are deleted when replaced, removed or left unsaved.
 */
package com.dorvotor.android.traveller.ui;

import static com.dorvotor.android.traveller.ui.TestSupport.chooseContextItem;
import static com.dorvotor.android.traveller.ui.TestSupport.confirm;
import static com.dorvotor.android.traveller.ui.TestSupport.idle;
import static com.dorvotor.android.traveller.ui.TestSupport.launch;
import static com.dorvotor.android.traveller.ui.TestSupport.message;
import static com.dorvotor.android.traveller.ui.TestSupport.more;
import static com.dorvotor.android.traveller.ui.TestSupport.pick;
import static com.dorvotor.android.traveller.ui.TestSupport.pickBroken;
import static com.dorvotor.android.traveller.ui.TestSupport.picture;
import static com.dorvotor.android.traveller.ui.TestSupport.save;
import static com.dorvotor.android.traveller.ui.TestSupport.saveAndWait;
import static com.dorvotor.android.traveller.ui.TestSupport.setUpStorage;
import static com.dorvotor.android.traveller.ui.TestSupport.startList;
import static com.dorvotor.android.traveller.ui.TestSupport.startNext;
import static com.dorvotor.android.traveller.ui.TestSupport.text;
import static com.dorvotor.android.traveller.ui.TestSupport.type;
import static com.dorvotor.android.traveller.ui.TestSupport.waitRows;
import static com.dorvotor.android.traveller.ui.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvotor.android.traveller.R;
import com.dorvotor.android.traveller.dao.database.SQLAgent;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Hotels, fine foods, scenic spots and specialty products of a trip; each test runs through all four kinds. */
@RunWith(RobolectricTestRunner.class)
public class TripItemsTest {
    /**
     * Kind numbers index every array below, so each array must list its kinds in this same order.
     * In insert and rows, any number other than 0, 1 or 2 falls to the default branch and is
     * treated as a specialty product.
     */
    static final int HOTEL = 0, FOOD = 1, SPOT = 2, PRODUCT = 3;
    static final Class<?>[] LISTS = {TripHotelsActivity.class, TripFineFoodsActivity.class,
            TripScenicSpotsActivity.class, TripSpecialtyProductsActivity.class};
    static final Class<?>[] EDITS = {EditHotelActivity.class, EditFineFoodActivity.class,
            EditScenicSpotActivity.class, EditSpecialtyProductActivity.class};
    static final int[] LIST_VIEWS = {R.id.listHotel, R.id.listFineFood, R.id.listScenicSpot, R.id.listSpecialtyProduct};
    /**
     * Intent extra names that carry an existing row's id to the edit screen, where 0 means a new
     * row (see saveWhileDestroyed).
     */
    static final String[] KEYS = {"HotelId", "FoodId", "SpotId", "ProductId"};
    /**
     * Table names that saveWhileDestroyed empties with a separate helper so that a later update
     * finds no row.
     */
    static final String[] TABLES = {"Hotel", "FineFood", "ScenicSpot", "SpecialtyProduct"};
    /**
     * Scenic spots enter their price in a charge field; the other three kinds use txtPrice.
     */
    static final int[] PRICES = {R.id.txtPrice, R.id.txtPrice, R.id.txtCharge, R.id.txtPrice};
    static final int[] LIST_HELP = {R.string.help_triphotels, R.string.help_tripfinefoods,
            R.string.help_tripscenicspots, R.string.help_tripspecialtyproducts};
    static final int[] EDIT_HELP = {R.string.help_edithotel, R.string.help_editfinefood,
            R.string.help_editscenicspot, R.string.help_editspecialtyproduct};

    /**
     * The tests share this one service, both to seed rows and to read back what the screens
     * stored.
     */
    TripService service;
    /**
     * The id the database gave to the single action made in setUp.
     */
    int actionId;
    /**
     * Trip ids in the order getActionTrips returned them: trips[0] holds most rows, and trips[1]
     * is the paste target.
     */
    int[] trips;

    @Before
    public void setUp() {
        // Storage is set up before any service below is constructed.
        setUpStorage();
        service = new TripService(RuntimeEnvironment.getApplication());
        ActionService actions = new ActionService(RuntimeEnvironment.getApplication());
        // The action is built with id 0, and its real id is read back from getActions(), which
        // holds only this action.
        Action action = new Action(0, "Coast", "", "2026-05-01", "2026-05-03", "", null);
        assertTrue(actions.insertAction(action));
        actionId = actions.getActions().get(0).getActionId();
        for (int day = 1; day <= 2; day++) {
            // Each trip is made with mileage 10 and an empty route list, so the item screens have
            // a trip to belong to and nothing on the map.
            assertTrue(service.insertTrip(new Trip(0, actionId, day, "A", "B", 10, 0, "", ""), new ArrayList<>()));
        }
        List<Trip> list = service.getActionTrips(actionId);
        trips = new int[] {list.get(0).getTripId(), list.get(1).getTripId()};
    }

    void insert(int kind, int tripId, String name, String description, String price, String image) {
        boolean done;
        switch (kind) {
            // Hotels take a fixed tel "555", which the hotel list row shows after the price and
            // the call test dials.
            case HOTEL: done = service.insertHotel(new Hotel(0, tripId, actionId, name, description, price, "555", image)); break;
            case FOOD: done = service.insertFineFood(new FineFood(0, tripId, actionId, name, description, price, image)); break;
            case SPOT: done = service.insertScenicSpot(new ScenicSpot(0, tripId, actionId, name, description, price, image)); break;
            default: done = service.insertSpecialtyProduct(new SpecialtyProduct(0, tripId, actionId, name, description, price, image));
        }
        // A false return from any of the four inserts fails the test at once.
        assertTrue(done);
    }

    /** The trip's rows of one kind as {id, name, description, price or charge, image, tel}. */
    List<String[]> rows(int kind, int tripId) {
        // Non-hotel rows put null in the tel slot. The id goes in as a string, and the tests turn
        // it back into a number with Integer.parseInt.
        List<String[]> out = new ArrayList<>();
        switch (kind) {
            case HOTEL:
                for (Hotel h : service.getTripHotels(tripId)) out.add(new String[] {"" + h.getHotelId(), h.getName(), h.getDescription(), h.getPrice(), h.getImage(), h.getTel()});
                break;
            case FOOD:
                for (FineFood f : service.getTripFineFoods(tripId)) out.add(new String[] {"" + f.getFoodId(), f.getName(), f.getDescription(), f.getPrice(), f.getImage(), null});
                break;
            case SPOT:
                // A scenic spot's charge fills the same slot that the other kinds use for price.
                for (ScenicSpot s : service.getTripScenicSpots(tripId)) out.add(new String[] {"" + s.getSpotId(), s.getName(), s.getDescription(), s.getCharge(), s.getImage(), null});
                break;
            default:
                for (SpecialtyProduct p : service.getTripSpecialtyProducts(tripId)) out.add(new String[] {"" + p.getProductId(), p.getName(), p.getDescription(), p.getPrice(), p.getImage(), null});
        }
        return out;
    }

    @Test
    public void listShowsThumbnailNameAndDescriptionLine() throws Exception {
        File image = picture("a.png", 40, 30);
        for (int kind = 0; kind < 4; kind++) {
            // The first row gets a 40×30 picture and a description; the second gets no picture and
            // an empty description.
            insert(kind, trips[0], "First", "Nice", "20", image.getAbsolutePath());
            insert(kind, trips[0], "Second", "", "8", null);
            // The last argument is the number of rows the list should reach, here the two just
            // inserted.
            Activity activity = startList(LISTS[kind], actionId, trips[0], LIST_VIEWS[kind], 2);
            ListView list = activity.findViewById(LIST_VIEWS[kind]);
            // The adapter builds the row view directly, with no layout pass, so its text and image
            // can be read.
            android.view.View row = list.getAdapter().getView(0, null, list);
            assertEquals("First", text(row, R.id.txtName));
            // Hotels show "price; tel" and the other kinds show "description; price". For the
            // second row the empty description drops its part, leaving only "8", while a hotel
            // still shows "8; 555".
            assertEquals(kind == HOTEL ? "20; 555" : "Nice; 20", text(row, R.id.txtDescription));
            // A width of 40 shows that the thumbnail was decoded from the stored picture file.
            assertEquals(40, ((BitmapDrawable) ((ImageView) row.findViewById(R.id.imgThumb)).getDrawable()).getBitmap().getWidth());
            row = list.getAdapter().getView(1, null, list);
            assertEquals(kind == HOTEL ? "8; 555" : "8", text(row, R.id.txtDescription));
            // A row without a picture still shows a bitmap thumbnail.
            assertTrue(((ImageView) row.findViewById(R.id.imgThumb)).getDrawable() instanceof BitmapDrawable);
        }
    }

    @Test
    public void addAndEditSaveTheFieldsAndThePicture() throws Exception {
        File source = picture("pick.png", 16, 30);
        for (int kind = 0; kind < 4; kind++) {
            Activity list = startList(LISTS[kind], actionId, trips[0], LIST_VIEWS[kind], 0);
            list.findViewById(R.id.btnAdd).performClick();
            Activity edit = startNext(list);

            // Saving before a name is entered is refused with the missing-name message.
            edit.findViewById(R.id.btnSave).performClick();
            assertEquals(edit.getString(R.string.string_notentername), message());

            // The name is typed with spaces around it and is expected back as "Inn", so it is
            // trimmed on save.
            type(edit, R.id.txtName, " Inn ");
            type(edit, R.id.txtDescription, "Quiet");
            type(edit, PRICES[kind], "30");
            if (kind == HOTEL) type(edit, R.id.txtTel, "123");
            pick(edit, source);
            // A thumbnail tap opens the zoom screen, and its "Image" extra exposes the path of the
            // copy made by the pick, which must differ from the source file.
            edit.findViewById(R.id.imgThumb).performClick();
            Intent zoom = shadowOf(edit).getNextStartedActivity();
            assertEquals(ImageZoomActivity.class.getName(), zoom.getComponent().getClassName());
            String copy = zoom.getStringExtra("Image");
            assertNotEquals(source.getAbsolutePath(), copy);
            assertTrue(new File(copy).exists());
            saveAndWait(edit);

            String[] row = rows(kind, trips[0]).get(0);
            // For non-hotels the tel slot is null, which string concatenation writes as "null" on
            // both sides.
            assertEquals("Inn|Quiet|30|" + copy + "|" + (kind == HOTEL ? "123" : null),
                    row[1] + "|" + row[2] + "|" + row[3] + "|" + row[4] + "|" + row[5]);

            list = startList(LISTS[kind], actionId, trips[0], LIST_VIEWS[kind], 1);
            ListView listView = list.findViewById(LIST_VIEWS[kind]);
            // A tap on the stored row opens the edit screen with that row's id under the kind's
            // key.
            listView.performItemClick(listView.getAdapter().getView(0, null, listView), 0, 0);
            edit = startNext(list);
            assertEquals(Integer.parseInt(row[0]), edit.getIntent().getIntExtra(KEYS[kind], 0));
            assertEquals("Inn", text(edit, R.id.txtName));
            assertEquals("30", text(edit, PRICES[kind]));
            type(edit, R.id.txtName, "Lodge");
            // Picking again makes a second copy, and saving must store it and delete the first
            // copy.
            pick(edit, source);
            saveAndWait(edit);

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
            File image = picture("del" + kind + ".png", 8, 30);
            insert(kind, trips[0], "Gone", "", "1", image.getAbsolutePath());
            insert(kind, trips[0], "Kept", "", "1", null);
            Activity list = startList(LISTS[kind], actionId, trips[0], LIST_VIEWS[kind], 2);

            // Context menu item 1 on row 0 ("Gone") is delete. The negative button cancels it, so
            // both rows must remain.
            chooseContextItem(list, 1, 0);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            assertEquals(2, rows(kind, trips[0]).size());

            chooseContextItem(list, 1, 0);
            // After confirming, the list drops to one row and the deleted row's picture file is
            // gone from disk.
            confirm();
            waitRows((ListView) list.findViewById(LIST_VIEWS[kind]), 1);
            assertEquals("Kept", rows(kind, trips[0]).get(0)[1]);
            assertFalse(image.exists());
        }
    }

    @Test
    public void copyAndPasteIntoAnotherTripMakesANewRowWithItsOwnPicture() throws Exception {
        for (int kind = 0; kind < 4; kind++) {
            File image = picture("copy" + kind + ".png", 8, 30);
            insert(kind, trips[0], "Copied", "Good", "12", image.getAbsolutePath());
            Activity from = startList(LISTS[kind], actionId, trips[0], LIST_VIEWS[kind], 1);
            // Context menu item 0 on the only row copies it for a later paste.
            chooseContextItem(from, 0, 0);

            Activity to = startList(LISTS[kind], actionId, trips[1], LIST_VIEWS[kind], 0);
            // Pasting into the second trip must make a row with the same fields and a new picture
            // file, while the source row and its picture stay as they were.
            more(to, R.id.btnPaste);
            waitRows((ListView) to.findViewById(LIST_VIEWS[kind]), 1);
            String[] pasted = rows(kind, trips[1]).get(0);
            assertEquals("Copied|Good|12", pasted[1] + "|" + pasted[2] + "|" + pasted[3]);
            assertNotEquals(image.getAbsolutePath(), pasted[4]);
            assertTrue(new File(pasted[4]).exists() && image.exists());
            assertEquals(1, rows(kind, trips[0]).size());

            more(to, R.id.btnPaste);
            // idle() stands in for waitRows here because the row count should stay at 1 after the
            // second paste.
            idle();
            assertEquals("one copy pastes once", 1, rows(kind, trips[1]).size());
        }
    }

    @Test
    public void helpShowsEachScreensHelp() throws Exception {
        for (int kind = 0; kind < 4; kind++) {
            Activity list = startList(LISTS[kind], actionId, trips[0], LIST_VIEWS[kind], 0);
            // The list screen opens help from its More menu, while the edit screen has a help
            // button of its own.
            more(list, R.id.btnHelp);
            Dialog help = ShadowDialog.getLatestDialog();
            assertTrue(help.isShowing());
            assertEquals(list.getString(LIST_HELP[kind]), ((TextView) help.findViewById(R.id.txtHelp)).getText().toString());

            list.findViewById(R.id.btnAdd).performClick();
            Activity edit = startNext(list);
            edit.findViewById(R.id.btnHelp).performClick();
            help = ShadowDialog.getLatestDialog();
            assertEquals(edit.getString(EDIT_HELP[kind]), ((TextView) help.findViewById(R.id.txtHelp)).getText().toString());
        }
    }

    @Test
    public void hotelCallStartsThePhoneCallWithItsTel() throws Exception {
        insert(HOTEL, trips[0], "Inn", "", "20", null);
        Activity list = startList(TripHotelsActivity.class, actionId, trips[0], R.id.listHotel, 1);
        // Context item 2 on a hotel row starts ACTION_CALL with the tel stored by insert.
        chooseContextItem(list, 2, 0);
        Intent call = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:555", call.getDataString());
    }

    @Test
    public void anUnsavedPictureIsDeletedAndAPathWithoutExtensionFails() throws Exception {
        File source = picture("keep.png", 8, 30);
        File noExtension = picture("noextension", 8, 30);
        for (int kind = 0; kind < 4; kind++) {
            @SuppressWarnings("unchecked")
            ActivityController<Activity> controller = launch((Class<Activity>) EDITS[kind], "ActionId", actionId, "TripId", trips[0]);
            Activity edit = controller.get();
            // A file name without an extension is refused with the choose-image-failed message.
            pick(edit, noExtension);
            assertEquals(edit.getString(R.string.string_chooseimagefailed), message());

            pick(edit, source);
            edit.findViewById(R.id.imgThumb).performClick();
            File copy = new File(shadowOf(edit).getNextStartedActivity().getStringExtra("Image"));
            assertTrue(copy.exists());
            // Destroying the screen without saving must delete the picked copy, keep the source
            // file and store no row.
            controller.pause().stop().destroy();
            assertFalse(copy.exists());
            assertTrue(source.exists());
            assertTrue(rows(kind, trips[0]).isEmpty());
        }
    }

    @Test
    public void aPickWhoseCopyBreaksOffKeepsTheStoredPicture() throws Exception {
        for (int kind = 0; kind < 4; kind++) {
            File stored = picture("stored" + kind + ".png", 8, 30);
            insert(kind, trips[0], "Kept", "", "1", stored.getAbsolutePath());
            @SuppressWarnings("unchecked")
            Activity edit = launch((Class<Activity>) EDITS[kind], KEYS[kind], Integer.parseInt(rows(kind, trips[0]).get(0)[0])).get();
            // The pick's copy breaks off, so the message appears. save returns null here, and the
            // row keeps its stored picture path with the file still on disk.
            pickBroken(edit, "broken.png");
            assertEquals(edit.getString(R.string.string_chooseimagefailed), message());
            assertNull(save(edit));
            assertEquals(stored.getAbsolutePath(), rows(kind, trips[0]).get(0)[4]);
            assertTrue(stored.exists());
        }
    }

    /**
     * Opens kind's edit screen on id (0: new), picks source, drops the kind's rows if drop (so an update fails), and
     * destroys the screen while its save waits for the screen's database helper. Returns the picked copy.
     */
    File saveWhileDestroyed(int kind, int id, boolean drop, File source) throws Exception {
        @SuppressWarnings("unchecked")
        ActivityController<Activity> controller = launch((Class<Activity>) EDITS[kind], "ActionId", actionId, "TripId", trips[0], KEYS[kind], id);
        Activity edit = controller.get();
        type(edit, R.id.txtName, "Turned");
        pick(edit, source);
        edit.findViewById(R.id.imgThumb).performClick();
        File copy = new File(shadowOf(edit).getNextStartedActivity().getStringExtra("Image"));
        if (drop) {
            // A separate helper empties the kind's whole table, so the screen's later update has
            // no row to change. try-with-resources closes the helper again.
            try (SQLAgent database = new SQLAgent(edit)) {
                database.getWritableDatabase().delete(TABLES[kind], null, null);
            }
        }
        // Reflection follows the edit screen's fields service, dao and sql to reach its database
        // helper. getDeclaredField searches only the object's own class, so each field must be
        // declared on that exact class.
        Object helper = edit;
        for (String name : new String[] {"service", "dao", "sql"}) {
            Field field = helper.getClass().getDeclaredField(name);
            field.setAccessible(true);
            helper = field.get(helper);
        }
        // Holding the helper's monitor keeps the save waiting, so the screen is paused, stopped
        // and destroyed before the save can go on. The save resumes only after this block exits.
        synchronized (helper) {
            edit.findViewById(R.id.btnSave).performClick();
            controller.pause().stop().destroy();
        }
        return copy;
    }

    @Test
    public void aSaveStillRunningAsTheScreenGoesKeepsItsPictureAndDeletesItIfItFails() throws Exception {
        File source = picture("turn.png", 8, 30);
        for (int kind = 0; kind < 4; kind++) {
            // The lambdas below need an effectively final copy of the loop variable.
            int k = kind;
            // A new row saved across destruction must still be stored with its picked copy, and
            // the copy must survive.
            File kept = saveWhileDestroyed(kind, 0, false, source);
            waitUntil(() -> rows(k, trips[0]).size() == 1);
            assertEquals(kept.getAbsolutePath(), rows(kind, trips[0]).get(0)[4]);
            assertTrue(kept.exists());
            // Updating the same row after its table was emptied fails, and the test waits until
            // the picture copied for that save is deleted.
            File failed = saveWhileDestroyed(kind, Integer.parseInt(rows(kind, trips[0]).get(0)[0]), true, source);
            waitUntil(() -> !failed.exists());
        }
    }
}

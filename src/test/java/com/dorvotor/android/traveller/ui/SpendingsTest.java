/*
 * Drives the trip spendings screens under Robolectric. Rows are stored through the trip item
 * service, and the list screen is started and waited on until its adapter holds a given number of
 * rows. The edit screen is opened from the list's add button or a row click and read back through
 * its views. Tests that save read the stored values back through the same service. Looper idling
 * after spinner picks, and the worker waits from the shared helpers, keep the asynchronous loads
 * and saves in step with the assertions.
 */
package com.dorvotor.android.traveller.ui;

import static com.dorvotor.android.traveller.ui.TestSupport.chooseContextItem;
import static com.dorvotor.android.traveller.ui.TestSupport.confirm;
import static com.dorvotor.android.traveller.ui.TestSupport.message;
import static com.dorvotor.android.traveller.ui.TestSupport.more;
import static com.dorvotor.android.traveller.ui.TestSupport.saveAndWait;
import static com.dorvotor.android.traveller.ui.TestSupport.startList;
import static com.dorvotor.android.traveller.ui.TestSupport.startNext;
import static com.dorvotor.android.traveller.ui.TestSupport.text;
import static com.dorvotor.android.traveller.ui.TestSupport.type;
import static com.dorvotor.android.traveller.ui.TestSupport.waitRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorvotor.android.traveller.R;
import com.dorvotor.android.traveller.models.FineFood;
import com.dorvotor.android.traveller.models.Hotel;
import com.dorvotor.android.traveller.models.ScenicSpot;
import com.dorvotor.android.traveller.models.SpecialtyProduct;
import com.dorvotor.android.traveller.models.Spending;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpendingsTest {
    /**
     * Reuses the trip item tests' fixture for a database with one journey and its trips; its setUp
     * must run before actionId or trips are read.
     */
    private final TripItemsTest items = new TripItemsTest();
    private int actionId;
    private int tripId;

    @Before
    public void setUp() {
        items.setUp();
        actionId = items.actionId;
        tripId = items.trips[0];
    }

    private void insert(int trip, int category, String quantity, String amount, String description) {
        // The category is stored as the resource's text in the test's locale, so expected texts
        // such as Fuel or Hotel follow from the resources, not from the id.
        String name = org.robolectric.RuntimeEnvironment.getApplication().getString(category);
        assertTrue(items.service.insertSpending(new Spending(0, trip, actionId, name,
                new BigDecimal(quantity), new BigDecimal(amount), description)));
    }

    private Activity list(int trip, int rows) throws Exception {
        return startList(TripSpendingsActivity.class, actionId, trip, R.id.listSpending, rows);
    }

    private static String[] row(ListView list, int position, int... ids) {
        // Passing no convertView makes the adapter build a fresh row for position, so each call
        // reads that row's own texts whatever the ListView has laid out.
        View view = list.getAdapter().getView(position, null, list);
        String[] texts = new String[ids.length];
        for (int i = 0; i < ids.length; i++) texts[i] = ((TextView) view.findViewById(ids[i])).getText().toString();
        return texts;
    }

    /** A pick as the device reports it: once, from the layout pass (the shadow of setSelection(int) adds a second call). */
    private static void select(Activity edit, int position) {
        ((Spinner) edit.findViewById(R.id.spinnerAbstract)).setSelection(position, false);
        // Runs the work the pick posts to the main looper, so the quantity visibility and
        // description the tests read already reflect it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * True only when both the quantity field and its label are visible; if only one of them is
     * visible, this counts as hidden.
     */
    private static boolean quantityShown(Activity edit) {
        return edit.findViewById(R.id.txtQuantity).getVisibility() == View.VISIBLE
                && edit.findViewById(R.id.labelQuantity).getVisibility() == View.VISIBLE;
    }

    /**
     * The screen stays open on a failed check, so repeated calls can walk through the checks one
     * field at a time.
     */
    private static void saveExpecting(Activity edit, int message) {
        edit.findViewById(R.id.btnSave).performClick();
        assertEquals(edit.getString(message), message());
    }

    @Test
    public void listGroupsUnderCategoriesWithSubtotalsAndTheTotal() throws Exception {
        // Two Fuel rows, one Hotel and one Other give eight rows: three category dividers, four
        // spendings and the closing total.
        insert(tripId, R.string.option_abstract1, "5", "10.5", "Diesel");
        insert(tripId, R.string.option_abstract3, "0", "100", "Inn");
        insert(tripId, R.string.option_abstract1, "2", "4.25", "Top up");
        insert(tripId, R.string.option_abstract7, "0", "1", "Tip");
        ListView list = list(tripId, 8).findViewById(R.id.listSpending);

        int[] divider = {R.id.txtName, R.id.txtTotalValue};
        // The Fuel subtotal is 10.5 + 4.25 = 14.75, printed with two decimals.
        assertEquals("Fuel 14.75", String.join(" ", row(list, 0, divider)));
        assertEquals("Fuel Diesel 10.50", String.join(" ", row(list, 1, R.id.txtName, R.id.txtDescription, R.id.txtAmount)));
        // Row 2 is the second Fuel spending, placed under the Fuel divider although it was
        // inserted after the Hotel one.
        assertEquals("Top up", row(list, 2, R.id.txtDescription)[0]);
        assertEquals("Hotel 100.00", String.join(" ", row(list, 3, divider)));
        assertEquals("Other 1.00", String.join(" ", row(list, 5, divider)));
        // The total row sums the subtotals: 14.75 + 100 + 1 = 115.75.
        assertEquals("Total 115.75", String.join(" ", row(list, 7, divider)));
        // Only spending rows are enabled; dividers and the total row cannot be clicked.
        assertTrue(!list.getAdapter().isEnabled(0) && list.getAdapter().isEnabled(1) && !list.getAdapter().isEnabled(7));
    }

    @Test
    public void addAndEditCheckEachFieldWithItsOwnMessage() throws Exception {
        Activity list = list(tripId, 0);
        list.findViewById(R.id.btnAdd).performClick();
        Activity edit = startNext(list);
        // Spinner position 1 hides the quantity inputs and position 0 shows them again.
        select(edit, 1);
        assertTrue(!quantityShown(edit));
        select(edit, 0);
        assertTrue(quantityShown(edit));

        // Each save stops at the first failing field, in the order description, quantity missing,
        // quantity zero, amount missing, amount zero.
        saveExpecting(edit, R.string.string_notenterdescription);
        type(edit, R.id.txtDescription, "Diesel");
        saveExpecting(edit, R.string.string_notenterquantity);
        type(edit, R.id.txtQuantity, "0");
        saveExpecting(edit, R.string.string_quantitynotgreaterthenzero);
        type(edit, R.id.txtQuantity, "40");
        saveExpecting(edit, R.string.string_notenteramount);
        type(edit, R.id.txtAmount, "0");
        saveExpecting(edit, R.string.string_amountnotgreaterthenzero);
        type(edit, R.id.txtAmount, "60.5");
        saveAndWait(edit);
        Spending saved = items.service.getTripSpendings(tripId).get(0);
        assertEquals("Fuel Diesel 40.0 60.5", saved.getAbstract() + " " + saved.getDescription() + " "
                + saved.getQuantity() + " " + saved.getAmount());

        // Reopened, the list holds the divider, the saved row and the total, so row 1 is the
        // spending.
        list = list(tripId, 3);
        ListView listView = list.findViewById(R.id.listSpending);
        listView.performItemClick(listView.getAdapter().getView(1, null, listView), 1, 1);
        edit = startNext(list);
        // The row click passes the stored id in the SpendingId extra, and the form shows the
        // numbers with two decimals.
        assertEquals(saved.getSpendingId(), edit.getIntent().getIntExtra("SpendingId", 0));
        assertEquals("Diesel 40.00 60.50", text(edit, R.id.txtDescription) + " " + text(edit, R.id.txtQuantity)
                + " " + text(edit, R.id.txtAmount));
        // Switching to a category that hides quantity stores a quantity of zero, 40 becoming 0.0,
        // while amount and description stay.
        select(edit, 1);
        assertTrue(!quantityShown(edit));
        saveAndWait(edit);
        saved = items.service.getSpending(saved.getSpendingId());
        assertEquals("Transport Diesel 0.0 60.5", saved.getAbstract() + " " + saved.getDescription() + " "
                + saved.getQuantity() + " " + saved.getAmount());
    }

    @Test
    public void aNewSpendingGetsTheTripsItemNamesByCategoryAnOpenedOneKeepsItsText() throws Exception {
        // Two hotels, a food, a spot and a product of the same trip supply the names the form
        // offers per category.
        items.service.insertHotel(new Hotel(0, tripId, actionId, "Inn", "", "", "", null));
        items.service.insertHotel(new Hotel(0, tripId, actionId, "Lodge", "", "", "", null));
        items.service.insertFineFood(new FineFood(0, tripId, actionId, "Noodles", "", "", null));
        items.service.insertScenicSpot(new ScenicSpot(0, tripId, actionId, "Falls", "", "", null));
        items.service.insertSpecialtyProduct(new SpecialtyProduct(0, tripId, actionId, "Tea", "", "", null));
        Activity list = list(tripId, 0);
        list.findViewById(R.id.btnAdd).performClick();
        Activity edit = startNext(list);
        // On a new spending, position 2 puts the trip's hotel names into the description, joined
        // by semicolons.
        select(edit, 2);
        assertEquals("Inn;Lodge", text(edit, R.id.txtDescription));
        // After positions 3, 4 and 5 the description holds all five names in pick order.
        select(edit, 3);
        select(edit, 4);
        select(edit, 5);
        assertEquals("Inn;Lodge;Noodles;Falls;Tea", text(edit, R.id.txtDescription));
        // Position 1, a category without trip items, leaves the description unchanged.
        select(edit, 1);
        assertEquals("Inn;Lodge;Noodles;Falls;Tea", text(edit, R.id.txtDescription));

        // An existing Hotel spending opened from the list keeps its own description instead of
        // taking the hotel names.
        insert(tripId, R.string.option_abstract3, "0", "80", "Room");
        list = list(tripId, 3);
        ListView listView = list.findViewById(R.id.listSpending);
        listView.performItemClick(listView.getAdapter().getView(1, null, listView), 1, 1);
        edit = startNext(list);
        // Lets the spinner's selection from the layout pass run before the category and quantity
        // visibility are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("Hotel", ((Spinner) edit.findViewById(R.id.spinnerAbstract)).getSelectedItem());
        assertTrue(!quantityShown(edit));
        assertEquals("Room", text(edit, R.id.txtDescription));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void anOpenedSpendingShownInACommaLocaleSavesUnchanged() throws Exception {
        // Under the de-DE qualifier the form formats numbers for a comma locale; saving without
        // edits must read them back as the stored 5 and 10.5.
        insert(tripId, R.string.option_abstract1, "5", "10.5", "Diesel");
        int id = items.service.getTripSpendings(tripId).get(0).getSpendingId();
        // Opened with only SpendingId, so the form loads the stored spending.
        Activity edit = TestSupport.launch(EditSpendingActivity.class, "SpendingId", id).get();
        saveAndWait(edit);
        Spending saved = items.service.getSpending(id);
        assertEquals("5.0 10.5", saved.getQuantity() + " " + saved.getAmount());
    }

    @Test
    public void aLonePointGetsTheFieldsMessage() throws Exception {
        Activity edit = TestSupport.launch(EditSpendingActivity.class, "ActionId", actionId, "TripId", tripId).get();
        type(edit, R.id.txtDescription, "Diesel");
        // A lone point is not treated as missing: it fails the greater-than-zero check for that
        // field.
        type(edit, R.id.txtQuantity, ".");
        saveExpecting(edit, R.string.string_quantitynotgreaterthenzero);
        type(edit, R.id.txtQuantity, "5");
        type(edit, R.id.txtAmount, ".");
        saveExpecting(edit, R.string.string_amountnotgreaterthenzero);
    }

    @Test
    public void deleteAfterConfirmReloadsWithoutTheRow() throws Exception {
        // Four rows follow: the category divider, Bus, Taxi and the total.
        insert(tripId, R.string.option_abstract2, "0", "3", "Bus");
        insert(tripId, R.string.option_abstract2, "0", "7", "Taxi");
        Activity activity = list(tripId, 4);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // Context item 1 on position 0, a category divider, must raise no dialog, so the latest
        // alert stays the same object.
        chooseContextItem(activity, 1, 0);
        assertSame("a category row deletes nothing", before, ShadowAlertDialog.getLatestAlertDialog());

        // The same item on row 1 asks for confirmation and then deletes Bus.
        chooseContextItem(activity, 1, 1);
        confirm();
        ListView list = activity.findViewById(R.id.listSpending);
        // After the reload three rows remain: divider, Taxi and the total, 7.00 at row 2.
        waitRows(list, 3);
        List<Spending> left = items.service.getTripSpendings(tripId);
        assertEquals("Taxi", left.get(0).getDescription());
        assertEquals("7.00", row(list, 2, R.id.txtTotalValue)[0]);
    }

    @Test
    public void copyAndPasteIntoAnotherTripMakesANewSpending() throws Exception {
        insert(tripId, R.string.option_abstract1, "30", "45.5", "Petrol");
        // Context item 0 on row 1 copies the Petrol spending; nothing is stored until paste.
        chooseContextItem(list(tripId, 3), 0, 1);
        Activity other = list(items.trips[1], 0);
        // Paste sits in the dialog that More opens on the second trip's list.
        more(other, R.id.btnPaste);
        waitRows((ListView) other.findViewById(R.id.listSpending), 3);
        Spending pasted = items.service.getTripSpendings(items.trips[1]).get(0);
        assertEquals("Fuel Petrol 30.0 45.5", pasted.getAbstract() + " " + pasted.getDescription() + " "
                + pasted.getQuantity() + " " + pasted.getAmount());
        // The source trip keeps its one spending, so paste adds a copy rather than moving it.
        assertEquals(1, items.service.getTripSpendings(tripId).size());
    }
}
